-- Tables of both parts: testdata (TesterCollection, TableInsert) and escookie (ESPersistentHashtable).
CREATE TABLE IF NOT EXISTS testdata (id integer, name varchar(64));
INSERT INTO testdata (id, name) SELECT * FROM (VALUES (1, 'alpha'), (2, 'beta'), (3, 'gamma')) AS v
  WHERE NOT EXISTS (SELECT 1 FROM testdata);
CREATE TABLE IF NOT EXISTS escookie (id varchar(64), name varchar(128), value text, PRIMARY KEY (id, name));
