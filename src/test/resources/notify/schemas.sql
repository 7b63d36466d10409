-- Notification data: users, four schemas and their operation sums, times relative to now.
insert into t_sec_user (fid, fnumber, fname) values (100001, 'u1', 'Exec'), (100002, 'u2', 'Wang'), (100003, 'u3', 'Li'), (100004, 'u4', 'Zhao');
insert into t_gl_intellexecschema (fid, fnumber, fname, fexecutorid, fresponsiblepersonid, fnotificationtypes, fnotificationconditions) values
 (2001, 'S01', 'Robot A', 100001, 100004, ',mcenter,email,', 'fail'),
 (2002, 'S02', 'Robot B', 100001, 100004, ',mcenter,', 'fail'),
 (2003, 'S03', 'Robot C', 100001, 0, ',sms,mcenter,', 'success'),
 (2004, 'S04', 'Robot D', 100001, 100002, ',mcenter,', 'fail,success');
insert into t_gl_schema_users (fpkid, fid, fbasedataid) values (1, 2001, 100002), (2, 2001, 100003), (3, 2002, 100002), (4, 2003, 100003);
insert into t_gl_intellopersumlog (fid, fintelschemaid, fexecstatus, fexecenddate, fsuccessbillqty, ffailbillqty) values
 (3001, 2001, '3', DATEADD('HOUR', -2, LOCALTIMESTAMP), 3, 2),
 (3002, 2001, '2', DATEADD('HOUR', -5, LOCALTIMESTAMP), 2, 0),
 (3003, 2002, '2', DATEADD('HOUR', -3, LOCALTIMESTAMP), 4, 0),
 (3004, 2002, '3', DATEADD('HOUR', -30, LOCALTIMESTAMP), 0, 6),
 (3005, 2003, '2', DATEADD('HOUR', -1, LOCALTIMESTAMP), 1, 0),
 (3006, 2004, '3', DATEADD('HOUR', -1, LOCALTIMESTAMP), 0, 9);
insert into t_gl_intellschemalog (fid, fintelschemaid, fexecstatus) values
 (4001, 2001, '2'), (4002, 2001, '2'), (4003, 2001, '3'), (4004, 2002, '3'), (4005, 2003, '2');
