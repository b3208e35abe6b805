-- Source dictionaries of the sample offline dictionary (OfflineDictionary2 layout; the content stand-in
-- server builds the SQLite file dict.db from this script). Words are plain UTF-8, not encrypted
-- as the app's own dictionaries are, and OPTIONS holds no BINDING row: the app's binding check
-- (OfflineDictionary2Installation.checkBinding) refuses this file, as it should for data that is
-- not bound to the app.
CREATE TABLE OPTIONS (name TEXT, value TEXT);
INSERT INTO OPTIONS (name, value) VALUES ('VERSION', '1.0');
INSERT INTO OPTIONS (name, value) VALUES ('DATE', '2024-01-01');
CREATE TABLE DICTIONARY (_id INTEGER PRIMARY KEY, en TEXT, ru TEXT);
INSERT INTO DICTIONARY (_id, en, ru) VALUES (1, 'General', 'Общий');
