-- Stand-in for the shop's Microsoft SQL Server, for tests and tries: speaks the part of TDS that
-- jTDS 1.3.1 uses and runs every statement in H2 (MODE=MSSQLServer).
-- This file: the shop server's tables, run by sqlserver.SqlServer.start() on every fresh database.

create table tovar (
  kod int,
  tname nvarchar(200),
  id_scan varchar(50),
  fasov varchar(20),
  article varchar(50),
  grouptovar int,
  co1 numeric(15,3),
  co2 numeric(15,3),
  co3 numeric(15,3),
  co4 numeric(15,3),
  co5 numeric(15,3),
  co6 numeric(15,3),
  act char(1)
);

create table dopscankod (kod int, id_scan varchar(50));

create table grouptov (kod int, gname nvarchar(100), gname2 nvarchar(100));

create table tov_man (kt int, km int);

create table kart (kod int, kol numeric(25,3));

create table opergurn (kodtov int, kolvo numeric(15,3));

create table TSDSag (kod int, num nvarchar(60), data datetime, klkod int, typd int);

create table TSDSod (kod int, id_scan varchar(50), kodtov int, kol numeric(12,3), co numeric(12,6));

create table Record_IDs (Table_name varchar(50), Current_ID int);

insert into Record_IDs (Table_name, Current_ID) values ('TSDSag', 0);
