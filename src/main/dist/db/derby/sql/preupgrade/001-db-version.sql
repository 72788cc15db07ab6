-- The updater's own bookkeeping: the last change number applied per change-set release.
-- db-install.xml reads and writes it through the dbupgrade task's version statements.
CREATE TABLE ds_db_version (
    release_name varchar(255) NOT NULL,
    ver integer NOT NULL,
    PRIMARY KEY (release_name)
);;
