-- Users, departments, message channels, my application with its bill, and schema 2001 (creator 100002) with its plan S1 and job J1.
INSERT INTO t_sec_user (fid, fnumber, fname, fphone, fenable) VALUES (100001, 'u1', '张三', '13800000001', TRUE), (100002, 'u2', '李四', '13800000002', TRUE);
INSERT INTO t_org_org (fid, fnumber, fname, ffisaccounting, fenable) VALUES (11, 'O1', '财务部', TRUE, TRUE), (12, 'O2', '销售部', FALSE, TRUE);
INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid) VALUES (1, 100001, 1, 11), (2, 100002, 1, 12);
INSERT INTO t_msg_channel (fid, fnumber, fname, fenable) VALUES (1, 'email', '邮件', TRUE), (2, 'sms', '短信', FALSE), (3, 'sysnotice', '系统通知', TRUE), (4, 'yunzhijia', '云之家', TRUE);
INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('IEPAPP', 'iep_myapp', '我的应用', '');
INSERT INTO t_meta_entity (fid, fnumber, fkey, fbizappid) VALUES ('iep_oppayable', 'iep_oppayable', '', 'IEPAPP');
INSERT INTO t_meta_bizunitrelform (fid, fformid, fbizappid) VALUES ('r1', 'iep_oppayable', 'IEPAPP');
INSERT INTO t_meta_formdesign (fid, fnumber, fentityid) VALUES ('f1', 'iep_oppayable', 'iep_oppayable');
INSERT INTO t_sch_taskdefine (fid, fnumber, fname, fclassname, fappid) VALUES ('TD1', 'IntellExceTask-iep_myapp', 'IntellExceTask-iep_myapp', 'kd.fi.iep.task.IntellExceTask', 'iep_myapp');
INSERT INTO t_sch_job (fid, fnumber, fname, fclassname, ftaskclassname, frunbyuserid, frunconcurrent) VALUES ('J1', 'iep_autocreate1', '旧名', 'iep', 'TD0', 100002, TRUE);
INSERT INTO t_sch_schedule (fid, fnumber, fname, fjob, fplan, ftxtdesc, fstatus) VALUES ('S1', 'PLAN1', '旧名', 'J1', '0 0 1 * * ?', '每天1:00执行', '1');
INSERT INTO t_gl_intellexecschema (fid, fnumber, fname, fenable, fexecutorid, fsheduleplanid, fexceplan, fexceplanlang, fnotificationtypes, fcreatorid, fmodifierid, fstoptimerange_starttime, fstoptimerange_endtime, ffailretrystrategy)
  VALUES (2001, 'R001', '机器人一号', '1', 100002, 'S1', '', '每天1:00执行', ',email,', 100002, 100002, 32400, 64800, '1');
INSERT INTO t_gl_schema_oper (fentryid, fid, fseq, fappid, fbussiness, foper, fdatafilter, fdatafilter_tag, feachbatchsize) VALUES
  (20011, 2001, 1, 'IEPAPP', 'iep_oppayable', 'audit', '{"filterRow":[{"compareType":"105","fieldName":"billstatus","value":[{"value":"C"}]}]}', '', 10000),
  (20012, 2001, 2, 'IEPAPP', 'iep_oppayable', 'generatevoucher', '', '{"filterRow":[{"compareType":"105","fieldName":"billstatus","value":[{"value":"C"}]}]}', 10000),
  (20013, 2001, 3, 'IEPAPP', 'iep_oppayable', 'submit', '', '', 0);
INSERT INTO t_gl_fabulous (fid, fbythumbupuserid, fthumbupuserid, fsourcebillnumber, fcreatedate) VALUES
  (1, 100002, 100003, 'gl_intellexecschema', '2024-01-01 00:00:00'), (2, 100002, 100004, 'gl_voucher', '2024-01-02 00:00:00');
