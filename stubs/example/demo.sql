-- Example data for demo.run: business tasks created on three days.
insert into t_iep_businesstask (fid, fbusiness, foper, fentityid, fcreatetime) values
 (1001, 'gl_voucher', 'submit', '5001', '2024-01-10 09:00:00'),
 (1002, 'gl_voucher', 'audit', '5002', '2024-02-20 09:00:00'),
 (1003, 'ar_finarbill', 'submit', '5003', '2024-03-05 09:00:00');
