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
