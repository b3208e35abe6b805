-- Words of language de of the sample offline dictionary (OfflineDictionary2 layout; the content stand-in
-- server builds the SQLite file de.db from this script). Words are plain UTF-8, not encrypted
-- as the app's own dictionaries are, and OPTIONS holds no BINDING row: the app's binding check
-- (OfflineDictionary2Installation.checkBinding) refuses this file, as it should for data that is
-- not bound to the app.
CREATE TABLE OPTIONS (name TEXT, value TEXT);
INSERT INTO OPTIONS (name, value) VALUES ('VERSION', '1.0');
INSERT INTO OPTIONS (name, value) VALUES ('DATE', '2024-01-01');
CREATE TABLE WORD (_id INTEGER PRIMARY KEY, word BLOB, transcription BLOB NULL, psp INTEGER, gender INTEGER, forvo INTEGER);
CREATE TABLE FORM (word_id INTEGER, hash INTEGER, form BLOB);
CREATE INDEX FORM_HASH ON FORM (hash);
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (1, X'68616C6C6F', NULL, 8, 0, 0); -- hallo
INSERT INTO FORM (word_id, hash, form) VALUES (1, 126942960, X'68616C6C6F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (2, X'61756620576965646572736568656E', NULL, 8, 0, 0); -- auf Wiedersehen
INSERT INTO FORM (word_id, hash, form) VALUES (2, 116532015, X'61756620776965646572736568656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (3, X'6A61', NULL, 8, 0, 0); -- ja
INSERT INTO FORM (word_id, hash, form) VALUES (3, 3595, X'6A61');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (4, X'6E65696E', NULL, 8, 0, 0); -- nein
INSERT INTO FORM (word_id, hash, form) VALUES (4, 4066634, X'6E65696E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (5, X'64616E6B65', NULL, 8, 0, 0); -- danke
INSERT INTO FORM (word_id, hash, form) VALUES (5, 122201411, X'64616E6B65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (6, X'6269747465', NULL, 8, 0, 0); -- bitte
INSERT INTO FORM (word_id, hash, form) VALUES (6, 120123896, X'6269747465');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (7, X'4D616E6E', NULL, 0, 1, 0); -- Mann
INSERT INTO FORM (word_id, hash, form) VALUES (7, 4026506, X'6D616E6E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (8, X'46726175', NULL, 0, 2, 0); -- Frau
INSERT INTO FORM (word_id, hash, form) VALUES (8, 3793038, X'66726175');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (9, X'4B696E64', NULL, 0, 3, 0); -- Kind
INSERT INTO FORM (word_id, hash, form) VALUES (9, 3963334, X'6B696E64');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (10, X'467265756E64', NULL, 0, 1, 0); -- Freund
INSERT INTO FORM (word_id, hash, form) VALUES (10, -164201436, X'667265756E64');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (11, X'46616D696C6965', NULL, 0, 2, 0); -- Familie
INSERT INTO FORM (word_id, hash, form) VALUES (11, -1779927561, X'66616D696C6965');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (12, X'48617573', NULL, 0, 3, 0); -- Haus
INSERT INTO FORM (word_id, hash, form) VALUES (12, 3847057, X'68617573');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (13, X'5374616474', NULL, 0, 2, 0); -- Stadt
INSERT INTO FORM (word_id, hash, form) VALUES (13, 140658656, X'7374616474');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (14, X'53747261C39F65', NULL, 0, 2, 0); -- Straße
INSERT INTO FORM (word_id, hash, form) VALUES (14, 347379646, X'73747261C39F65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (15, X'576173736572', NULL, 0, 3, 0); -- Wasser
INSERT INTO FORM (word_id, hash, form) VALUES (15, 481440245, X'776173736572');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (16, X'42726F74', NULL, 0, 3, 0); -- Brot
INSERT INTO FORM (word_id, hash, form) VALUES (16, 3649751, X'62726F74');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (17, X'4D696C6368', NULL, 0, 2, 0); -- Milch
INSERT INTO FORM (word_id, hash, form) VALUES (17, 133159757, X'6D696C6368');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (18, X'546565', NULL, 0, 1, 0); -- Tee
INSERT INTO FORM (word_id, hash, form) VALUES (18, 129758, X'746565');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (19, X'4B6166666565', NULL, 0, 1, 0); -- Kaffee
INSERT INTO FORM (word_id, hash, form) VALUES (19, 11334178, X'6B6166666565');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (20, X'417066656C', NULL, 0, 1, 0); -- Apfel
INSERT INTO FORM (word_id, hash, form) VALUES (20, 119173800, X'617066656C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (21, X'42756368', NULL, 0, 3, 0); -- Buch
INSERT INTO FORM (word_id, hash, form) VALUES (21, 3652610, X'62756368');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (22, X'5469736368', NULL, 0, 1, 0); -- Tisch
INSERT INTO FORM (word_id, hash, form) VALUES (22, 141468827, X'7469736368');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (23, X'537475686C', NULL, 0, 1, 0); -- Stuhl
INSERT INTO FORM (word_id, hash, form) VALUES (23, 140680560, X'737475686C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (24, X'54C3BC72', NULL, 0, 2, 0); -- Tür
INSERT INTO FORM (word_id, hash, form) VALUES (24, 134754, X'74C3BC72');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (25, X'46656E73746572', NULL, 0, 3, 0); -- Fenster
INSERT INTO FORM (word_id, hash, form) VALUES (25, -1621832105, X'66656E73746572');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (26, X'4175746F', NULL, 0, 3, 0); -- Auto
INSERT INTO FORM (word_id, hash, form) VALUES (26, 3617241, X'6175746F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (27, X'5A7567', NULL, 0, 1, 0); -- Zug
INSERT INTO FORM (word_id, hash, form) VALUES (27, 136822, X'7A7567');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (28, X'466168726B61727465', NULL, 0, 2, 0); -- Fahrkarte
INSERT INTO FORM (word_id, hash, form) VALUES (28, 1172494520, X'666168726B61727465');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (29, X'47656C64', NULL, 0, 3, 0); -- Geld
INSERT INTO FORM (word_id, hash, form) VALUES (29, 3815164, X'67656C64');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (30, X'546167', NULL, 0, 1, 0); -- Tag
INSERT INTO FORM (word_id, hash, form) VALUES (30, 129628, X'746167');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (31, X'4E61636874', NULL, 0, 2, 0); -- Nacht
INSERT INTO FORM (word_id, hash, form) VALUES (31, 134048558, X'6E61636874');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (32, X'4D6F7267656E', NULL, 0, 1, 0); -- Morgen
INSERT INTO FORM (word_id, hash, form) VALUES (32, 106640200, X'6D6F7267656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (33, X'4162656E64', NULL, 0, 1, 0); -- Abend
INSERT INTO FORM (word_id, hash, form) VALUES (33, 118669882, X'6162656E64');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (34, X'576F636865', NULL, 0, 2, 0); -- Woche
INSERT INTO FORM (word_id, hash, form) VALUES (34, 145224950, X'776F636865');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (35, X'4A616872', NULL, 0, 3, 0); -- Jahr
INSERT INTO FORM (word_id, hash, form) VALUES (35, 3918501, X'6A616872');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (36, X'5A656974', NULL, 0, 2, 0); -- Zeit
INSERT INTO FORM (word_id, hash, form) VALUES (36, 4497884, X'7A656974');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (37, X'417262656974', NULL, 0, 2, 0); -- Arbeit
INSERT INTO FORM (word_id, hash, form) VALUES (37, -360003785, X'617262656974');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (38, X'536368756C65', NULL, 0, 2, 0); -- Schule
INSERT INTO FORM (word_id, hash, form) VALUES (38, 326877604, X'736368756C65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (39, X'53707261636865', NULL, 0, 2, 0); -- Sprache
INSERT INTO FORM (word_id, hash, form) VALUES (39, -1578049978, X'73707261636865');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (40, X'576F7274', NULL, 0, 3, 0); -- Wort
INSERT INTO FORM (word_id, hash, form) VALUES (40, 4401260, X'776F7274');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (41, X'4E616D65', NULL, 0, 1, 0); -- Name
INSERT INTO FORM (word_id, hash, form) VALUES (41, 4062401, X'6E616D65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (42, X'48756E64', NULL, 0, 1, 0); -- Hund
INSERT INTO FORM (word_id, hash, form) VALUES (42, 3868591, X'68756E64');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (43, X'4B61747A65', NULL, 0, 2, 0); -- Katze
INSERT INTO FORM (word_id, hash, form) VALUES (43, 130509887, X'6B61747A65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (44, X'536F6E6E65', NULL, 0, 2, 0); -- Sonne
INSERT INTO FORM (word_id, hash, form) VALUES (44, 140493443, X'736F6E6E65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (45, X'676568656E', NULL, 1, 0, 0); -- gehen
INSERT INTO FORM (word_id, hash, form) VALUES (45, 125896199, X'676568656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (46, X'736568656E', NULL, 1, 0, 0); -- sehen
INSERT INTO FORM (word_id, hash, form) VALUES (46, 140127251, X'736568656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (47, X'77697373656E', NULL, 1, 0, 0); -- wissen
INSERT INTO FORM (word_id, hash, form) VALUES (47, 490927609, X'77697373656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (48, X'737072656368656E', NULL, 1, 0, 0); -- sprechen
INSERT INTO FORM (word_id, hash, form) VALUES (48, -531297928, X'737072656368656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (49, X'6C6573656E', NULL, 1, 0, 0); -- lesen
INSERT INTO FORM (word_id, hash, form) VALUES (49, 131837783, X'6C6573656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (50, X'73636872656962656E', NULL, 1, 0, 0); -- schreiben
INSERT INTO FORM (word_id, hash, form) VALUES (50, 139446675, X'73636872656962656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (51, X'657373656E', NULL, 1, 0, 0); -- essen
INSERT INTO FORM (word_id, hash, form) VALUES (51, 124039454, X'657373656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (52, X'7472696E6B656E', NULL, 1, 0, 0); -- trinken
INSERT INTO FORM (word_id, hash, form) VALUES (52, -218508709, X'7472696E6B656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (53, X'6B617566656E', NULL, 1, 0, 0); -- kaufen
INSERT INTO FORM (word_id, hash, form) VALUES (53, 11873242, X'6B617566656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (54, X'6C6562656E', NULL, 1, 0, 0); -- leben
INSERT INTO FORM (word_id, hash, form) VALUES (54, 131819270, X'6C6562656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (55, X'6C696562656E', NULL, 1, 0, 0); -- lieben
INSERT INTO FORM (word_id, hash, form) VALUES (55, 59916655, X'6C696562656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (56, X'67726FC39F', NULL, 2, 0, 0); -- groß
INSERT INTO FORM (word_id, hash, form) VALUES (56, 3829543, X'67726FC39F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (57, X'6B6C65696E', NULL, 2, 0, 0); -- klein
INSERT INTO FORM (word_id, hash, form) VALUES (57, 130888307, X'6B6C65696E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (58, X'677574', NULL, 2, 0, 0); -- gut
INSERT INTO FORM (word_id, hash, form) VALUES (58, 116144, X'677574');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (59, X'7363686C65636874', NULL, 2, 0, 0); -- schlecht
INSERT INTO FORM (word_id, hash, form) VALUES (59, -523498290, X'7363686C65636874');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (60, X'6E6575', NULL, 2, 0, 0); -- neu
INSERT INTO FORM (word_id, hash, form) VALUES (60, 123240, X'6E6575');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (61, X'616C74', NULL, 2, 0, 0); -- alt
INSERT INTO FORM (word_id, hash, form) VALUES (61, 109313, X'616C74');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (62, X'6865757465', NULL, 3, 0, 0); -- heute
INSERT INTO FORM (word_id, hash, form) VALUES (62, 127096763, X'6865757465');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (63, X'68696572', NULL, 3, 0, 0); -- hier
INSERT INTO FORM (word_id, hash, form) VALUES (63, 3855240, X'68696572');
