-- Example data for demo.run: business tasks created on three days.
insert into t_iep_businesstask (fid, fbusiness, foper, fentityid, fcreatetime) values
 (1001, 'gl_voucher', 'submit', '5001', '2024-01-10 09:00:00'),
 (1002, 'gl_voucher', 'audit', '5002', '2024-02-20 09:00:00'),
 (1003, 'ar_finarbill', 'submit', '5003', '2024-03-05 09:00:00');
-- A user allowed to execute schemas, and a schema that submits (with a parameter) then audits the business bills,
-- then generates their vouchers grouped by organisation.
insert into t_sec_user (fid, fnumber, fname, fenable) values (100001, 'demo', 'Demo user', true);
insert into t_org_org (fid, fnumber, fname, ffisaccounting, fenable) values (901, 'X1', 'Org X', true, true), (902, 'Y1', 'Org Y', true, true);
insert into t_stub_perm (fuserid, fentity, fpermitem) values (100001, 'gl_intellexecschema', '/KT5ME2G3V98');
insert into t_gl_intellexecschema (fid, fnumber, fname, fenable, fexecutorid) values (555, 'R1', 'Robot one', '1', 100001);
insert into t_gl_schema_oper (fentryid, fid, fseq, fappid, fbussiness, fentity, foper, fdatafilter_tag, feachbatchsize, fgroupbyscoll, fparam) values
 (8001, 555, 1, 'iepapp', 'stub_bizbill', 'stub_bizbill', 'submit', '', 2, '', '{"days":30}'),
 (8002, 555, 2, 'iepapp', 'stub_bizbill', 'stub_bizbill', 'audit', '', 2, '', ''),
 (8003, 555, 3, 'iepapp', 'stub_bizbill', 'stub_bizbill', 'generatevoucher', '', 2, 'org', '');
insert into t_stub_bizbill (fid, fbillno, forgid, fbillstatus) values (61, 'B61', 901, 'A'), (62, 'B62', 902, 'B'), (63, 'B63', 901, 'C');
