-- User 100001 may execute and delete schemas; two organisations.
INSERT INTO t_sec_user (fid, fnumber, fname, fenable) VALUES (100001, 'u1', '张三', TRUE);
INSERT INTO t_org_org (fid, fnumber, fname, ffisaccounting, fenable) VALUES (101, 'O1', '华南公司', TRUE, TRUE), (102, 'O2', '华北公司', TRUE, TRUE);
INSERT INTO t_stub_perm (fuserid, fentity, fpermitem, forgid) VALUES (100001, 'gl_intellexecschema', '/KT5ME2G3V98', NULL), (100001, 'gl_intellexecschema', '4715e1f1000000ac', NULL);
-- Schema 2001 (org 101): submit (A to B) the bills in status A or B, then audit (B to C) every bill, two bills a batch.
INSERT INTO t_sch_job (fid, fnumber, fname, ftaskclassname) VALUES ('JOB1', 'JOB1', 'job', 'kd.fi.iep.task.IntellExceTask');
INSERT INTO t_sch_schedule (fid, fnumber, fname, fjob, fstatus) VALUES ('SCH1', 'SCH1', 'plan', 'JOB1', '1');
INSERT INTO t_gl_intellexecschema (fid, fnumber, fname, fenable, fexecutorid, fsheduleplanid) VALUES (2001, 'S001', '方案A', '1', 100001, 'SCH1');
INSERT INTO t_gl_schema_oper (fentryid, fid, fseq, fappid, fbussiness, fentity, foper, fdatafilter_tag, feachbatchsize, fissingle) VALUES
  (3001, 2001, 1, 'iepapp', 'iep_testbill', 'iep_testbill', 'submit', '{"filterRow":[{"fieldName":"billstatus","compareType":"in","value":[{"value":"A"},{"value":"B"}]}]}', 2, FALSE),
  (3002, 2001, 2, 'iepapp', 'iep_testbill', 'iep_testbill', 'audit', '', 2, FALSE);
INSERT INTO t_gl_schema_org (fentryid, fid, fseq, forgid) VALUES (3101, 2001, 1, 101);
-- Schema 2002 is disabled.
INSERT INTO t_gl_intellexecschema (fid, fnumber, fname, fenable, fexecutorid) VALUES (2002, 'S002', '方案B', '0', 100001);
INSERT INTO t_gl_schema_oper (fentryid, fid, fseq, fappid, fbussiness, fentity, foper, feachbatchsize) VALUES (3003, 2002, 1, 'iepapp', 'iep_testbill', 'iep_testbill', 'audit', 50);
-- Bills: org 101 has 1, 2, 5 in A, 3 in B, 4 in C; bill 6 (A) is of org 102.
INSERT INTO t_iep_testbill (fid, fbillno, forgid, fbillstatus) VALUES
  (1, 'TB001', 101, 'A'), (2, 'TB002', 101, 'A'), (3, 'TB003', 101, 'B'), (4, 'TB004', 101, 'C'), (5, 'TB005', 101, 'A'), (6, 'TB006', 102, 'A');
