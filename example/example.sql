-- Database, user, table and rows of the example: mariadb -u root < example/example.sql
CREATE DATABASE IF NOT EXISTS sbaexample;
CREATE USER IF NOT EXISTS 'sba'@'localhost' IDENTIFIED BY 'sba';
GRANT ALL PRIVILEGES ON sbaexample.* TO 'sba'@'localhost';
USE sbaexample;

DROP TABLE IF EXISTS book;
CREATE TABLE book (
  isbn VARCHAR(13) PRIMARY KEY,
  title VARCHAR(60) NOT NULL,
  author VARCHAR(40) NOT NULL,
  published INT NOT NULL,
  price DECIMAL(6,2)
);
INSERT INTO book VALUES
  ('9780141439518', 'Pride and Prejudice', 'Jane Austen', 1813, 7.99),
  ('9780451524935', '1984', 'George Orwell', 1949, 9.99),
  ('9780060935467', 'To Kill a Mockingbird', 'Harper Lee', 1960, 12.50),
  ('9780307474278', 'One Hundred Years of Solitude', 'Gabriel Garcia Marquez', 1967, 14.00),
  ('9780156012195', 'The Little Prince', 'Antoine de Saint-Exupery', 1943, NULL);
