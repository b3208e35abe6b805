-- Words of language fr of the sample offline dictionary (OfflineDictionary2 layout; the content stand-in
-- server builds the SQLite file fr.db from this script). Words are plain UTF-8, not encrypted
-- as the app's own dictionaries are, and OPTIONS holds no BINDING row: the app's binding check
-- (OfflineDictionary2Installation.checkBinding) refuses this file, as it should for data that is
-- not bound to the app.
CREATE TABLE OPTIONS (name TEXT, value TEXT);
INSERT INTO OPTIONS (name, value) VALUES ('VERSION', '1.0');
INSERT INTO OPTIONS (name, value) VALUES ('DATE', '2024-01-01');
CREATE TABLE WORD (_id INTEGER PRIMARY KEY, word BLOB, transcription BLOB NULL, psp INTEGER, gender INTEGER, forvo INTEGER);
CREATE TABLE FORM (word_id INTEGER, hash INTEGER, form BLOB);
CREATE INDEX FORM_HASH ON FORM (hash);
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (1, X'626F6E6A6F7572', NULL, 8, 0, 0); -- bonjour
INSERT INTO FORM (word_id, hash, form) VALUES (1, -2101711105, X'626F6E6A6F7572');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (2, X'6175207265766F6972', NULL, 8, 0, 0); -- au revoir
INSERT INTO FORM (word_id, hash, form) VALUES (2, -841543219, X'6175207265766F6972');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (3, X'6F7569', NULL, 8, 0, 0); -- oui
INSERT INTO FORM (word_id, hash, form) VALUES (3, 124845, X'6F7569');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (4, X'6E6F6E', NULL, 8, 0, 0); -- non
INSERT INTO FORM (word_id, hash, form) VALUES (4, 123563, X'6E6F6E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (5, X'6D65726369', NULL, 8, 0, 0); -- merci
INSERT INTO FORM (word_id, hash, form) VALUES (5, 133022544, X'6D65726369');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (6, X'7327696C20766F757320706C61C3AE74', NULL, 8, 0, 0); -- s'il vous plaît
INSERT INTO FORM (word_id, hash, form) VALUES (6, -2143534181, X'7327696C20766F757320706C61C3AE74');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (7, X'686F6D6D65', NULL, 0, 1, 0); -- homme
INSERT INTO FORM (word_id, hash, form) VALUES (7, 127447190, X'686F6D6D65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (8, X'66656D6D65', NULL, 0, 2, 0); -- femme
INSERT INTO FORM (word_id, hash, form) VALUES (8, 124715978, X'66656D6D65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (9, X'656E66616E74', NULL, 0, 1, 0); -- enfant
INSERT INTO FORM (word_id, hash, form) VALUES (9, -208066340, X'656E66616E74');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (10, X'616D69', NULL, 0, 1, 0); -- ami
INSERT INTO FORM (word_id, hash, form) VALUES (10, 109335, X'616D69');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (11, X'66616D696C6C65', NULL, 0, 2, 0); -- famille
INSERT INTO FORM (word_id, hash, form) VALUES (11, -1779927462, X'66616D696C6C65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (12, X'6D6169736F6E', NULL, 0, 2, 0); -- maison
INSERT INTO FORM (word_id, hash, form) VALUES (12, 89727271, X'6D6169736F6E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (13, X'76696C6C65', NULL, 0, 2, 0); -- ville
INSERT INTO FORM (word_id, hash, form) VALUES (13, 143833340, X'76696C6C65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (14, X'727565', NULL, 0, 2, 0); -- rue
INSERT INTO FORM (word_id, hash, form) VALUES (14, 128108, X'727565');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (15, X'656175', NULL, 0, 2, 0); -- eau
INSERT INTO FORM (word_id, hash, form) VALUES (15, 113307, X'656175');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (16, X'7061696E', NULL, 0, 1, 0); -- pain
INSERT INTO FORM (word_id, hash, form) VALUES (16, 4134152, X'7061696E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (17, X'6C616974', NULL, 0, 1, 0); -- lait
INSERT INTO FORM (word_id, hash, form) VALUES (17, 3990410, X'6C616974');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (18, X'7468C3A9', NULL, 0, 1, 0); -- thé
INSERT INTO FORM (word_id, hash, form) VALUES (18, 129989, X'7468C3A9');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (19, X'636166C3A9', NULL, 0, 1, 0); -- café
INSERT INTO FORM (word_id, hash, form) VALUES (19, 3666995, X'636166C3A9');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (20, X'706F6D6D65', NULL, 0, 2, 0); -- pomme
INSERT INTO FORM (word_id, hash, form) VALUES (20, 136934558, X'706F6D6D65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (21, X'6C69767265', NULL, 0, 1, 0); -- livre
INSERT INTO FORM (word_id, hash, form) VALUES (21, 131985218, X'6C69767265');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (22, X'7461626C65', NULL, 0, 2, 0); -- table
INSERT INTO FORM (word_id, hash, form) VALUES (22, 141163112, X'7461626C65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (23, X'636861697365', NULL, 0, 2, 0); -- chaise
INSERT INTO FORM (word_id, hash, form) VALUES (23, -293623475, X'636861697365');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (24, X'706F727465', NULL, 0, 2, 0); -- porte
INSERT INTO FORM (word_id, hash, form) VALUES (24, 136940234, X'706F727465');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (25, X'66656EC3AA747265', NULL, 0, 2, 0); -- fenêtre
INSERT INTO FORM (word_id, hash, form) VALUES (25, -1617555186, X'66656EC3AA747265');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (26, X'766F6974757265', NULL, 0, 2, 0); -- voiture
INSERT INTO FORM (word_id, hash, form) VALUES (26, -2047719314, X'766F6974757265');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (27, X'747261696E', NULL, 0, 1, 0); -- train
INSERT INTO FORM (word_id, hash, form) VALUES (27, 141772862, X'747261696E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (28, X'62696C6C6574', NULL, 0, 1, 0); -- billet
INSERT INTO FORM (word_id, hash, form) VALUES (28, -331174820, X'62696C6C6574');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (29, X'617267656E74', NULL, 0, 1, 0); -- argent
INSERT INTO FORM (word_id, hash, form) VALUES (29, -359823935, X'617267656E74');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (30, X'6A6F7572', NULL, 0, 1, 0); -- jour
INSERT INTO FORM (word_id, hash, form) VALUES (30, 3934176, X'6A6F7572');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (31, X'6E756974', NULL, 0, 2, 0); -- nuit
INSERT INTO FORM (word_id, hash, form) VALUES (31, 4084064, X'6E756974');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (32, X'6D6174696E', NULL, 0, 1, 0); -- matin
INSERT INTO FORM (word_id, hash, form) VALUES (32, 132881177, X'6D6174696E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (33, X'736F6972', NULL, 0, 1, 0); -- soir
INSERT INTO FORM (word_id, hash, form) VALUES (33, 4257213, X'736F6972');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (34, X'73656D61696E65', NULL, 0, 2, 0); -- semaine
INSERT INTO FORM (word_id, hash, form) VALUES (34, -2014462174, X'73656D61696E65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (35, X'616E6EC3A965', NULL, 0, 2, 0); -- année
INSERT INTO FORM (word_id, hash, form) VALUES (35, 119114987, X'616E6EC3A965');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (36, X'74656D7073', NULL, 0, 1, 0); -- temps
INSERT INTO FORM (word_id, hash, form) VALUES (36, 141318985, X'74656D7073');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (37, X'7472617661696C', NULL, 0, 1, 0); -- travail
INSERT INTO FORM (word_id, hash, form) VALUES (37, -227719341, X'7472617661696C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (38, X'C3A9636F6C65', NULL, 0, 2, 0); -- école
INSERT INTO FORM (word_id, hash, form) VALUES (38, 280001900, X'C3A9636F6C65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (39, X'6C616E677565', NULL, 0, 2, 0); -- langue
INSERT INTO FORM (word_id, hash, form) VALUES (39, 50758684, X'6C616E677565');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (40, X'6D6F74', NULL, 0, 1, 0); -- mot
INSERT INTO FORM (word_id, hash, form) VALUES (40, 122480, X'6D6F74');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (41, X'6E6F6D', NULL, 0, 1, 0); -- nom
INSERT INTO FORM (word_id, hash, form) VALUES (41, 123562, X'6E6F6D');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (42, X'636869656E', NULL, 0, 1, 0); -- chien
INSERT INTO FORM (word_id, hash, form) VALUES (42, 121261415, X'636869656E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (43, X'63686174', NULL, 0, 1, 0); -- chat
INSERT INTO FORM (word_id, hash, form) VALUES (43, 3674336, X'63686174');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (44, X'736F6C65696C', NULL, 0, 1, 0); -- soleil
INSERT INTO FORM (word_id, hash, form) VALUES (44, 341234888, X'736F6C65696C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (45, X'616C6C6572', NULL, 1, 0, 0); -- aller
INSERT INTO FORM (word_id, hash, form) VALUES (45, 119036592, X'616C6C6572');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (46, X'766F6972', NULL, 1, 0, 0); -- voir
INSERT INTO FORM (word_id, hash, form) VALUES (46, 4365024, X'766F6972');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (47, X'7361766F6972', NULL, 1, 0, 0); -- savoir
INSERT INTO FORM (word_id, hash, form) VALUES (47, 325002260, X'7361766F6972');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (48, X'7061726C6572', NULL, 1, 0, 0); -- parler
INSERT INTO FORM (word_id, hash, form) VALUES (48, 207448934, X'7061726C6572');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (49, X'6C697265', NULL, 1, 0, 0); -- lire
INSERT INTO FORM (word_id, hash, form) VALUES (49, 3999404, X'6C697265');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (50, X'C3A96372697265', NULL, 1, 0, 0); -- écrire
INSERT INTO FORM (word_id, hash, form) VALUES (50, 650233182, X'C3A96372697265');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (51, X'6D616E676572', NULL, 1, 0, 0); -- manger
INSERT INTO FORM (word_id, hash, form) VALUES (51, 89893562, X'6D616E676572');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (52, X'626F697265', NULL, 1, 0, 0); -- boire
INSERT INTO FORM (word_id, hash, form) VALUES (52, 120327473, X'626F697265');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (53, X'61636865746572', NULL, 1, 0, 0); -- acheter
INSERT INTO FORM (word_id, hash, form) VALUES (53, 424873212, X'61636865746572');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (54, X'7669767265', NULL, 1, 0, 0); -- vivre
INSERT INTO FORM (word_id, hash, form) VALUES (54, 143844428, X'7669767265');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (55, X'61696D6572', NULL, 1, 0, 0); -- aimer
INSERT INTO FORM (word_id, hash, form) VALUES (55, 118929870, X'61696D6572');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (56, X'6772616E64', NULL, 2, 0, 0); -- grand
INSERT INTO FORM (word_id, hash, form) VALUES (56, 126356044, X'6772616E64');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (57, X'7065746974', NULL, 2, 0, 0); -- petit
INSERT INTO FORM (word_id, hash, form) VALUES (57, 136582694, X'7065746974');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (58, X'626F6E', NULL, 2, 0, 0); -- bon
INSERT INTO FORM (word_id, hash, form) VALUES (58, 110495, X'626F6E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (59, X'6D617576616973', NULL, 2, 0, 0); -- mauvais
INSERT INTO FORM (word_id, hash, form) VALUES (59, -1319643786, X'6D617576616973');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (60, X'6E6F7576656175', NULL, 2, 0, 0); -- nouveau
INSERT INTO FORM (word_id, hash, form) VALUES (60, 519723779, X'6E6F7576656175');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (61, X'7669657578', NULL, 2, 0, 0); -- vieux
INSERT INTO FORM (word_id, hash, form) VALUES (61, 143826033, X'7669657578');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (62, X'61756A6F75726427687569', NULL, 3, 0, 0); -- aujourd'hui
INSERT INTO FORM (word_id, hash, form) VALUES (62, 1283044519, X'61756A6F75726427687569');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (63, X'696369', NULL, 3, 0, 0); -- ici
INSERT INTO FORM (word_id, hash, form) VALUES (63, 117717, X'696369');
