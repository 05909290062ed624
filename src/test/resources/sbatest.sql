-- Database, user and rows of the tests: mariadb -u root < src/test/resources/sbatest.sql
CREATE DATABASE IF NOT EXISTS sbatest;
CREATE USER IF NOT EXISTS 'sba'@'localhost' IDENTIFIED BY 'sba';
GRANT ALL PRIVILEGES ON sbatest.* TO 'sba'@'localhost';
USE sbatest;
