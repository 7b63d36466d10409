-- Plain tables of the stand-in's own host services (run by StubDb at schema creation).
-- A row grants user fuserid the permission item fpermitem on entity fentity in organisation forgid
-- (NULL: every organisation); fentity '*' makes the user a super user.
CREATE TABLE IF NOT EXISTS t_stub_perm (fuserid BIGINT NOT NULL, fentity VARCHAR(100) NOT NULL, fpermitem VARCHAR(100), forgid BIGINT);
-- Finance bill parameters: the value of parameter fkey of app fappid and form fformid, for the
-- organisation, depreciation use and entity of the row (FiBillParamUtil's filters name these columns).
CREATE TABLE IF NOT EXISTS t_stub_billparam (fappid VARCHAR(50) NOT NULL, fformid VARCHAR(50) NOT NULL, fkey VARCHAR(200) NOT NULL, forg BIGINT DEFAULT 0, fdepreuse BIGINT DEFAULT 0, fentity VARCHAR(100), fvalue BOOLEAN DEFAULT FALSE);
