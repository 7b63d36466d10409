-- Users 100001 and 100002; today = CURRENT_DATE (T), so the data is "today's" whenever it runs.
INSERT INTO t_sec_user (fid, fnumber, fname, fenable) VALUES (100001, 'u1', 'Zhang', TRUE), (100002, 'u2', 'Li', TRUE);
-- A and D fire once a slot (hh:59:59 of its last hour), B three times a slot (its last three hours); E ended yesterday.
INSERT INTO t_sch_schedule (fid, fnumber, fname, fplan, fstarttime, fendtime, fstatus) VALUES
 ('SCHA', 'SCHA', 'A', '59 59 3,7,11,15,19,23 * * ?', DATEADD('DAY', -1, CAST(CURRENT_DATE AS TIMESTAMP)), DATEADD('DAY', 30, CAST(CURRENT_DATE AS TIMESTAMP)), '1'),
 ('SCHB', 'SCHB', 'B', '59 59 1-3,5-7,9-11,13-15,17-19,21-23 * * ?', DATEADD('DAY', -1, CAST(CURRENT_DATE AS TIMESTAMP)), DATEADD('DAY', 30, CAST(CURRENT_DATE AS TIMESTAMP)), '1'),
 ('SCHC', 'SCHC', 'C', '59 59 3,7,11,15,19,23 * * ?', DATEADD('DAY', -1, CAST(CURRENT_DATE AS TIMESTAMP)), DATEADD('DAY', 30, CAST(CURRENT_DATE AS TIMESTAMP)), '1'),
 ('SCHD', 'SCHD', 'D', '59 59 3,7,11,15,19,23 * * ?', DATEADD('DAY', -1, CAST(CURRENT_DATE AS TIMESTAMP)), DATEADD('DAY', 30, CAST(CURRENT_DATE AS TIMESTAMP)), '1'),
 ('SCHE', 'SCHE', 'E', '59 59 3,7,11,15,19,23 * * ?', DATEADD('DAY', -9, CAST(CURRENT_DATE AS TIMESTAMP)), DATEADD('SECOND', -1, CAST(CURRENT_DATE AS TIMESTAMP)), '1');
-- A, B enabled by user 1; C disabled; D user 2's; E's schedule has ended.
INSERT INTO t_gl_intellexecschema (fid, fnumber, fname, fenable, fsheduleplanid, fcreatorid, fmodifierid) VALUES
 (1500000000000000001, 'A', 'A', '1', 'SCHA', 100001, 100001),
 (1500000000000000002, 'B', 'B', '1', 'SCHB', 100001, 100001),
 (1500000000000000003, 'C', 'C', '0', 'SCHC', 100001, 100001),
 (1500000000000000004, 'D', 'D', '1', 'SCHD', 100002, 100002),
 (1500000000000000005, 'E', 'E', '1', 'SCHE', 100001, 100001);
-- Today's completions (one row per schema, id = schema id): A at T+00:10, 00:15, 04:10, 04:15, 09:00, 09:10; B at 00:20; E at 00:30.
INSERT INTO t_iep_todaycomplete (fid, fcompcount, flastexectime) VALUES
 (1500000000000000001, 6, DATEADD('MINUTE', 550, CAST(CURRENT_DATE AS TIMESTAMP))),
 (1500000000000000002, 1, DATEADD('MINUTE', 20, CAST(CURRENT_DATE AS TIMESTAMP))),
 (1500000000000000005, 4, DATEADD('MINUTE', 30, CAST(CURRENT_DATE AS TIMESTAMP)));
INSERT INTO t_iep_todaycompleteentry (fentryid, fid, fseq, fintelschemaid, fbusiness, fbusinessname, fopernumber, fopername, fexeccount, fexeccomptime) VALUES
 (1, 1500000000000000001, 1, 1500000000000000001, 'gl_voucher', '凭证', 'submit', '提交', 12, DATEADD('MINUTE', 10, CAST(CURRENT_DATE AS TIMESTAMP))),
 (2, 1500000000000000001, 2, 1500000000000000001, 'gl_voucher', '凭证', 'audit', '审核', 11, DATEADD('MINUTE', 15, CAST(CURRENT_DATE AS TIMESTAMP))),
 (3, 1500000000000000001, 3, 1500000000000000001, 'gl_voucher', '凭证', 'submit', '提交', 5, DATEADD('MINUTE', 250, CAST(CURRENT_DATE AS TIMESTAMP))),
 (4, 1500000000000000001, 4, 1500000000000000001, 'gl_voucher', '凭证', 'audit', '审核', 4, DATEADD('MINUTE', 255, CAST(CURRENT_DATE AS TIMESTAMP))),
 (5, 1500000000000000001, 5, 1500000000000000001, 'gl_voucher', '凭证', 'generatevoucher', '生成凭证', 7, DATEADD('MINUTE', 540, CAST(CURRENT_DATE AS TIMESTAMP))),
 (6, 1500000000000000001, 6, 1500000000000000001, 'gl_voucher', '凭证', 'audit', '审核', 6, DATEADD('MINUTE', 550, CAST(CURRENT_DATE AS TIMESTAMP))),
 (7, 1500000000000000002, 1, 1500000000000000002, 'gl_voucher', '凭证', 'audit', '审核', 3, DATEADD('MINUTE', 20, CAST(CURRENT_DATE AS TIMESTAMP))),
 (8, 1500000000000000005, 1, 1500000000000000005, 'gl_voucher', '凭证', 'audit', '审核', 9, DATEADD('MINUTE', 30, CAST(CURRENT_DATE AS TIMESTAMP)));
