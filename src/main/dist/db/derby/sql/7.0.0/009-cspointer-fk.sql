-- ds_cspointer.version_id is the artifact set id: a component version's id or a Java package's id
-- (CodestationPointer maps it to both). The generated key to ds_java_package refused the pointer
-- of every component version, so no version could store artifacts.
ALTER TABLE ds_cspointer DROP CONSTRAINT FKft7ogt0t0g7s4h20i2k35b3nw;;
