-- Stand-in for the MarkTime attendance system's SQL Server database (another system's server,
-- not to be had here): an H2 database in SQL Server mode holding the tables that TerminalDochazkaMarkTime
-- uses; the mode gives it SQL Server's getdate() (MariaDB cannot stand in: inOut is a reserved word
-- there). databaseMarktime.xml points at it. Create it from 002_galrirex/:
--   java -cp "target/lib/*" org.h2.tools.RunScript -url "jdbc:h2:./marktime;MODE=MSSQLServer" -user sa -script ../stubs/marktime.sql

CREATE TABLE j03user (
    j03ID INT IDENTITY PRIMARY KEY,
    j03Name VARCHAR(100) NOT NULL,
    j03chipcode VARCHAR(16) NOT NULL
);

-- pass types (rtr_buttons.meal_id of an attendance terminal holds one of these ids)
CREATE TABLE zw_types (
    type_id INT PRIMARY KEY,
    typeText VARCHAR(50) NOT NULL
);

CREATE TABLE zw_commes (
    id INT IDENTITY PRIMARY KEY,
    date DATETIME NOT NULL,
    inOut INT NOT NULL,
    type_id INT NOT NULL,
    chipCode VARCHAR(16) NOT NULL,
    user_id INT NOT NULL
);
