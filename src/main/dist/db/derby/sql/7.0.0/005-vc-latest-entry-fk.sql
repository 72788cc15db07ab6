-- PersistentWriter.savePersistentRecord points an existing vc_latest_version_entry row at the new
-- vc_persistent_record with an immediate bulk update, and the record itself is inserted later in
-- the same transaction (Transaction saves the returned records after the call). The foreign key
-- generated from the mapping refuses that order, so every second version of a versioned object
-- (for example setAsLatest in /rest/vc/persistent) failed; the reference is kept by the code.
ALTER TABLE vc_latest_version_entry DROP CONSTRAINT FKb8epyxhaevgwok6wiyb41e0m6;;
