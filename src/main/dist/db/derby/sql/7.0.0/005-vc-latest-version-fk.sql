-- PersistentWriter updates an existing vc_latest_version_entry row to point at the new
-- vc_persistent_record before that record is inserted (its HQL update runs at once, the record
-- is saved afterwards in the same transaction); Derby checks foreign keys per statement, so the
-- constraint refused every second save of a versioned object.
alter table vc_latest_version_entry drop constraint FKb8epyxhaevgwok6wiyb41e0m6;;
