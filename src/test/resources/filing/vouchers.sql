-- Periods of this month (10), the two before (11, 12) and the one before those (13); vouchers, source type '4' made by machine.
insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values
 (10, 'P0', DATE_TRUNC('MONTH', CURRENT_DATE), DATEADD('DAY', -1, DATEADD('MONTH', 1, DATE_TRUNC('MONTH', CURRENT_DATE)))),
 (11, 'P1', DATEADD('MONTH', -1, DATE_TRUNC('MONTH', CURRENT_DATE)), DATEADD('DAY', -1, DATE_TRUNC('MONTH', CURRENT_DATE))),
 (12, 'P2', DATEADD('MONTH', -2, DATE_TRUNC('MONTH', CURRENT_DATE)), DATEADD('DAY', -1, DATEADD('MONTH', -1, DATE_TRUNC('MONTH', CURRENT_DATE)))),
 (13, 'P3', DATEADD('MONTH', -3, DATE_TRUNC('MONTH', CURRENT_DATE)), DATEADD('DAY', -1, DATEADD('MONTH', -2, DATE_TRUNC('MONTH', CURRENT_DATE))));
insert into t_gl_voucher (fid, fbillno, fperiodid, fsourcetype, fcreatetime) values
 (1, 'V1', 10, '4', '2024-05-10 10:00:00'), (2, 'V2', 10, '4', '2024-05-31 23:59:59'), (3, 'V3', 10, '0', '2024-05-10 10:00:00'),
 (4, 'V4', 11, '4', '2024-06-01 00:00:00'), (5, 'V5', 11, '0', '2024-05-10 10:00:00'), (6, 'V6', 12, '0', '2024-05-10 10:00:00'),
 (7, 'V7', 13, '4', '2024-05-01 00:00:00'), (8, 'V8', 13, '4', '2024-04-30 23:59:59');
