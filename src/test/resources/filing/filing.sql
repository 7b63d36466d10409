-- Voucher filing: bills of another app (stub_bizbill), their images, vouchers, an accounting notice and the DAP tracker.
insert into t_sec_user (fid, fnumber, fname) values (100001, 'U1', '张三'), (100002, 'U2', '李四');
insert into t_org_org (fid, fnumber, fname, ffisaccounting) values (1001, 'ORG1', '核算一部', true), (1002, 'BIZ2', '业务二部', false);
insert into t_bd_accountingsys (fid, fnumber) values (1, 'SYS1');
insert into t_bd_accountingsysentry (fentryid, fid, fseq, fbizorgid, fbizacctorgid) values (11, 1, 1, 1002, 1001);
insert into t_meta_entity (fid, fnumber) values ('stub_bizbill', 'stub_bizbill');
insert into t_task_taskbill (fid, fbindbillid) values (501, 'stub_bizbill');
insert into t_stub_bizbill (fid, fbillno, forgid) values (3001, 'BB-001', 1001), (3002, 'BB-002', 1001), (3003, 'BB-003', 1002), (3004, 'BB-004', 1002);
insert into t_task_billimagemap (fid, fbilltype, fbillid, fimagenumber) values
 (1, '501', '3001', 'IMG001'), (2, 'stub_bizbill', '3002', 'IMG002'), (3, '501', '3003', 'IMG003'), (4, '501', '3004', 'IMG004'),
 (5, '501', 'X9', 'IMG009'), (6, '777', '3999', 'IMG777');
insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values (202601, '2026-01', '2026-01-01', '2026-01-31');
insert into t_gl_voucher (fid, fbillno, forgid, fperiodid, fvouchertypeid, fvdescription, fsourcetype) values
 (7001, '记-001', 1001, 202601, 1, '报销 BB-001', '4'), (7002, '记-002', 1001, 202601, 1, '报销 BB-002', '4'),
 (7003, '记-003', 1001, 202601, 1, '往来 BB-001', '4'), (7004, '记-004', 1001, 202601, 1, '手工凭证', '0'),
 (7005, '记-005', 1001, 202601, 1, '手工凭证二', '0'), (7006, '记-006', 1001, 202601, 1, '报销 BB-002 税', '4');
insert into t_gl_acnotice (fid, fbillno, fvoucherid) values (8001, 'AN-001', 7001);
insert into t_ai_daptracker (fid, fsourcebillid, fbilltype, fvoucherid) values
 (9001, 3001, 'stub_bizbill', 7001), (9002, 3002, 'stub_bizbill', 7002), (9003, 3002, 'stub_bizbill', 7006),
 (9004, 8001, 'gl_acnotice', 7003);
