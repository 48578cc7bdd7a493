-- The ACL database that CloudScapeInst reads: run with ij in the server's home folder
connect 'jdbc:derby:ACL;create=true;user=user;password=CHANGE_ME';
-- ACL's own connections skip the provider, which opens one itself
call SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'false');
create table IUB.users (userkey int primary key, userid varchar(128) not null, pwdsha varchar(128) not null);
create table IUB.memberships (userkey int not null, groupkey int not null);
create table IUB.rights (groupkey int not null, rolekey int not null);
create table IUB.role (rolekey int not null, accesstypekey int not null);
create table IUB.accesstype (accesstypekey int primary key, seltext varchar(128) not null);
