-- Tables of DatabaseUserDirectory for PostgreSQL, with its default table and column names except
-- the membership column: "group" is a reserved word in SQL, so it is named group_name here and the
-- directory's property membershipGroupColumn is set to group_name. Each further user attribute
-- gets a column of its own (listed in the property userAttributes).
CREATE TABLE users (
    login VARCHAR(80) PRIMARY KEY,
    password VARCHAR(80),
    email VARCHAR(200),
    real_name VARCHAR(200)
);
CREATE TABLE groups (
    name VARCHAR(80) PRIMARY KEY
);
CREATE TABLE members (
    login VARCHAR(80) NOT NULL,
    group_name VARCHAR(80) NOT NULL,
    PRIMARY KEY (login, group_name)
);
