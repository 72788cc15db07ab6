-- The versioned store (com.torrotix.air.vc.PersistentWriter) points an existing latest-version
-- row at the new record with an immediate bulk update, before Transaction.commit inserts that
-- record; Derby checks foreign keys per statement, so this key refuses every second save of a
-- versioned object (property sheets, processes, snapshots).
ALTER TABLE vc_latest_version_entry DROP CONSTRAINT FKb8epyxhaevgwok6wiyb41e0m6;;
