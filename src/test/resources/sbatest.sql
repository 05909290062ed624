-- Database, user and rows of the tests: mariadb -u root < src/test/resources/sbatest.sql
CREATE DATABASE IF NOT EXISTS sbatest;
CREATE USER IF NOT EXISTS 'sba'@'localhost' IDENTIFIED BY 'sba';
GRANT ALL PRIVILEGES ON sbatest.* TO 'sba'@'localhost';
-- Connector/J reads a procedure's parameter types from its definition
GRANT SELECT ON mysql.proc TO 'sba'@'localhost';
USE sbatest;

DROP TABLE IF EXISTS ledger;
DROP TABLE IF EXISTS account;
CREATE TABLE account (
  id INT PRIMARY KEY,
  name VARCHAR(40) NOT NULL,
  balance DECIMAL(10,2),
  opened DATE,
  opens_at TIME
);
INSERT INTO account VALUES
  (1, 'Ana', 10.50, '2026-01-15', '09:30:00'),
  (2, 'Bruno "B", Jr', -3.25, '2025-12-01', '18:00:05'),
  (3, 'Carla', NULL, NULL, NULL),
  (4, 'Dario', 0.00, '2024-02-29', '00:00:00'),
  (5, 'Eva', 99999.99, '2026-07-04', '23:59:59');

CREATE TABLE ledger (
  id INT PRIMARY KEY,
  account_id INT,
  note VARCHAR(40),
  FOREIGN KEY (account_id) REFERENCES account (id)
);

DROP PROCEDURE IF EXISTS add_numbers;
DELIMITER //
CREATE PROCEDURE add_numbers(IN a INT, IN b INT, OUT total INT)
BEGIN
  SET total = a + b;
END //
DELIMITER ;

-- The query catalog of the tests (query.xml)
DROP TABLE IF EXISTS product;
CREATE TABLE product (
  code VARCHAR(10) PRIMARY KEY,
  name VARCHAR(40) NOT NULL,
  price DECIMAL(8,2),
  colour CHAR(1) NOT NULL,
  released DATE,
  active INT NOT NULL
);
INSERT INTO product VALUES
  ('P1', 'Red 50% pen', 1.50, 'R', '2026-01-10', 1),
  ('P2', 'Blue_pen', 2.25, 'B', '2025-06-01', 1),
  ('P3', 'Green pad', NULL, 'G', '2026-03-03', 1),
  ('P4', 'Old pen', 9.99, 'R', NULL, 0);

DROP TABLE IF EXISTS vehicle;
CREATE TABLE vehicle (
  id INT PRIMARY KEY,
  kind CHAR(1) NOT NULL,
  name VARCHAR(40) NOT NULL,
  seats INT,
  load_kg INT
);
INSERT INTO vehicle VALUES
  (1, 'C', 'Sedan', 5, NULL),
  (2, 'T', 'Hauler', NULL, 12000),
  (3, 'C', 'Coupe', 2, NULL);

DROP TABLE IF EXISTS device;
CREATE TABLE device (tag VARCHAR(10) PRIMARY KEY, kind CHAR(1) NOT NULL, carrier VARCHAR(20), screen DECIMAL(4,1));
INSERT INTO device VALUES ('D-2', 'L', NULL, 15.6), ('D-1', 'L', NULL, 13.3), ('D-0', 'P', 'Orbitel', NULL);
