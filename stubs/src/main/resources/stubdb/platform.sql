-- Stand-in's plain platform tables that the plug-in's raw SQL reads (metadata of forms, apps and conversion rules).
CREATE TABLE IF NOT EXISTS t_meta_entity (fid VARCHAR PRIMARY KEY);
ALTER TABLE t_meta_entity ADD COLUMN IF NOT EXISTS fnumber VARCHAR;
ALTER TABLE t_meta_entity ADD COLUMN IF NOT EXISTS fkey VARCHAR;
CREATE TABLE IF NOT EXISTS t_meta_bizunitrelform (fid VARCHAR PRIMARY KEY, fformid VARCHAR, fbizappid VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR PRIMARY KEY, fnumber VARCHAR, fentityid VARCHAR);
CREATE TABLE IF NOT EXISTS T_BOTP_ConvertRule (fid VARCHAR PRIMARY KEY, FSourceEntityNumber VARCHAR, FTargetEntityNumber VARCHAR, FBizAppId VARCHAR, FType VARCHAR DEFAULT '0');
CREATE TABLE IF NOT EXISTS T_META_EntityDesign (fid VARCHAR PRIMARY KEY, FNumber VARCHAR, FBizAppId VARCHAR);
CREATE TABLE IF NOT EXISTS T_META_EntityDesign_L (fpkid VARCHAR PRIMARY KEY, fid VARCHAR, FNumber VARCHAR, FLocaleId VARCHAR, FName VARCHAR);
-- The application the plug-ins are deployed in (AppMetadataCache.getAppInfo("iep")).
INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('iepapp', 'iep', '智能核算');
