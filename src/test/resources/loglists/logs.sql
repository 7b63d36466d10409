INSERT INTO t_gl_intellexecschema (fid, fnumber, fname, fenable) VALUES (2001, 'SCH001', 'Robot A', '1'), (2002, 'SCH002', 'Robot B', '1');
INSERT INTO t_gl_intellschemasumlog (fid, fintelschemaid, fexecstatus, fexecstartdate, fexecenddate, fquantity, ffailsumquantity, fexecutedetails) VALUES
 (3001, 2001, '2', '2024-05-01 10:00:00', '2024-05-01 10:05:00', 3, 6, 'done'),
 (3002, 2001, '2', '2024-05-02 10:00:00', '2024-05-02 10:05:00', 4, 7, 'done'),
 (3003, 2002, '3', '2024-05-02 09:00:00', '2024-05-02 09:01:00', 2, 5, 'failed'),
 (3004, 2001, '1', '2024-05-03 10:00:00', NULL, 0, 9, 'stored');
INSERT INTO t_gl_intellopersumlog (fid, fintelschemaid, fschemasumlogid, fbussiness, foper, fexecstatus, fexecstartdate, fbillqty, fsuccessbillqty, ffailbillqty) VALUES
 (4001, 2001, 3002, 'stub_bizbill', 'generatevoucher', '2', '2024-05-02 10:00:00', 4, 2, 2),
 (4002, 2001, 3002, 'gl_voucher', 'audit', '3', '2024-05-02 10:03:00', 2, 1, 1),
 (4003, 2002, 3003, 'gl_voucher', 'submit', '3', '2024-05-02 09:00:00', 2, 0, 2);
INSERT INTO t_gl_intellschemalog (fid, fintelschemaid, fintelschemanumber, fschemasumlogid, fopersumlogid, fbussiness, foper, fsrcbillid, fsrcbillnumber, ftargetbillnumber, fexecstatus, fexecdate, fmessage) VALUES
 (5001, 2001, 'SCH001', 3002, 4001, 'stub_bizbill', 'generatevoucher', 6001, 'BB-001', 'V-001', '3', '2024-05-02 10:01:00', 'submit failed'),
 (5002, 2001, 'SCH001', 3002, 4001, 'stub_bizbill', 'generatevoucher', 6002, 'BB-002', NULL, '3', '2024-05-02 10:02:00', 'no rule'),
 (5003, 2001, 'SCH001', 3002, 4002, 'gl_voucher', 'audit', 7001, 'V-001', NULL, '3', '2024-05-02 10:04:00', 'not submitted'),
 (5004, 2001, 'SCH001', 3001, NULL, 'stub_bizbill', 'generatevoucher', 6003, 'BB-003', NULL, '3', '2024-05-01 10:02:00', 'gone'),
 (5005, 2002, 'SCH002', 3003, 4003, 'gl_voucher', 'submit', 0, NULL, NULL, '3', '2024-05-02 09:00:30', 'batch failed'),
 (5006, 2002, 'SCH002', 3003, 4003, 'bos_org', 'submit', 100, 'ORG-X', NULL, '3', '2024-05-02 09:00:40', 'org');
INSERT INTO t_stub_bizbill (fid, fbillno) VALUES (6001, 'BB-001'), (6002, 'BB-002');
INSERT INTO t_gl_voucher (fid, fbillno, fbillstatus) VALUES (7001, 'V-001', 'A');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG-X', 'Org X');
