-- The inventory updaters (Desired/Resource/ResourceConfig/EnvironmentPropertyInventoryUpdater) ghost
-- the entries a new one replaces (Ghoster sets ghosted_date) and keep them, and match active entries
-- per component; these unique indexes on the entities' columns without component and ghosted_date
-- refused every second deployment of a component (and a second component in one environment).
DROP INDEX UKm85yknr42p9n9fr8uuv060dlf;;
DROP INDEX UKbbnoreuo55t0oay8ilfk3ibeb;;
DROP INDEX UKe784gtnx7h4i7swgmf3l52luv;;
DROP INDEX UKo4c1gu40p8obknr4bobg19hhb;;
