-- My application IEPAPP (with one extension application) and the bills bound to them.
INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('IEPAPP', 'iep_myapp', '我的应用', ''),
  ('IEPEXT', 'iep_myapp_ext', '我的扩展应用', 'IEPAPP'), ('OTHER', 'other_app', '其他应用', '');
INSERT INTO t_meta_entity (fid, fnumber, fkey, fbizappid) VALUES ('iep_oppayable', 'iep_oppayable', '', 'IEPAPP'),
  ('iep_opdapbill', 'iep_opdapbill', '', 'IEPAPP'), ('iep_oppushbill', 'iep_oppushbill', '', 'IEPAPP'),
  ('iep_opextbill', 'iep_opextbill', '', 'IEPEXT'), ('gl_voucher', 'gl_voucher', '', 'OTHER');
INSERT INTO t_meta_bizunitrelform (fid, fformid, fbizappid) VALUES ('r1', 'iep_oppayable', 'IEPAPP'),
  ('r2', 'iep_opdapbill', 'IEPAPP'), ('r3', 'iep_oppushbill', 'IEPAPP'), ('r4', 'iep_opextbill', 'IEPEXT'),
  ('r5', 'gl_voucher', 'OTHER');
INSERT INTO t_meta_formdesign (fid, fnumber, fentityid) VALUES ('f1', 'iep_oppayable', 'iep_oppayable'),
  ('f2', 'iep_opdapbill', 'iep_opdapbill'), ('f3', 'iep_oppushbill', 'iep_oppushbill');
-- iep_oppushbill pushes to iep_oppayable; iep_opdapbill has intelligent accounting on.
INSERT INTO T_BOTP_ConvertRule (fid, FSourceEntityNumber, FTargetEntityNumber, FBizAppId, FType) VALUES
  ('c1', 'iep_oppushbill', 'iep_oppayable', 'IEPAPP', '0');
INSERT INTO T_META_EntityDesign (fid, FNumber, FBizAppId) VALUES ('d1', 'iep_oppushbill', 'IEPAPP'), ('d2', 'iep_oppayable', 'IEPAPP');
INSERT INTO t_ai_dapconfig (fid, fisdap, fbillentityid) VALUES (1, TRUE, 'iep_opdapbill');
INSERT INTO t_org_org (fid, fnumber, fname, ffisaccounting, fenable) VALUES (11, 'O1', '核算组织', TRUE, TRUE), (12, 'O2', '部门', FALSE, TRUE);
-- Parameters of the audit of iep_oppayable.
INSERT INTO t_gl_intellexecparam (fid, fbizappid, fbussiness, foper) VALUES (501, 'IEPAPP', 'iep_oppayable', 'audit');
INSERT INTO t_gl_intellexecparamentry (fentryid, fid, fseq, fparam, fparamname, fparamtype, fcomboval, frequire, fparamval, fparamdesc) VALUES
  (5011, 501, 1, 'days', '天数', 'int', '', TRUE, '7', '往前的天数'),
  (5012, 501, 2, 'note', '附言', 'text', '', TRUE, '', ''),
  (5013, 501, 3, 'strict', '严格', 'boolean', '', FALSE, 'TRUE', ''),
  (5014, 501, 4, 'mode', '方式', 'combo', '{"Q":"快速","S":"安全"}', FALSE, 'S', '');
-- The default filter of the submit of iep_oppayable (hash of "IEPAPP_iep_oppayable_submit").
INSERT INTO t_gl_intelloper_filter (fid, fbizappid, fbussiness, foper, fhash, fdatafilter_tag) VALUES (601, 'IEPAPP', 'iep_oppayable', 'submit', '-212141741',
  '{"filterRow":[{"compareType":"105","fieldName":"billstatus","value":[{"value":"A"}]},{"compareType":"=","fieldName":"org","value":[{"value":"11"}]}]}');
