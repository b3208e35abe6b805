-- Words of language en of the sample offline dictionary (OfflineDictionary2 layout; the content stand-in
-- server builds the SQLite file en.db from this script). Words are plain UTF-8, not encrypted
-- as the app's own dictionaries are, and OPTIONS holds no BINDING row: the app's binding check
-- (OfflineDictionary2Installation.checkBinding) refuses this file, as it should for data that is
-- not bound to the app.
CREATE TABLE OPTIONS (name TEXT, value TEXT);
INSERT INTO OPTIONS (name, value) VALUES ('VERSION', '1.0');
INSERT INTO OPTIONS (name, value) VALUES ('DATE', '2024-01-01');
CREATE TABLE WORD (_id INTEGER PRIMARY KEY, word BLOB, transcription BLOB NULL, psp INTEGER, gender INTEGER, forvo INTEGER);
CREATE TABLE FORM (word_id INTEGER, hash INTEGER, form BLOB);
CREATE INDEX FORM_HASH ON FORM (hash);
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (1, X'68656C6C6F', NULL, 8, 0, 0); -- hello
INSERT INTO FORM (word_id, hash, form) VALUES (1, 127086708, X'68656C6C6F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (2, X'676F6F64627965', NULL, 8, 0, 0); -- goodbye
INSERT INTO FORM (word_id, hash, form) VALUES (2, 61617705, X'676F6F64627965');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (3, X'796573', NULL, 8, 0, 0); -- yes
INSERT INTO FORM (word_id, hash, form) VALUES (3, 135217, X'796573');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (4, X'6E6F', NULL, 8, 0, 0); -- no
INSERT INTO FORM (word_id, hash, form) VALUES (4, 3741, X'6E6F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (5, X'7468616E6B73', NULL, 8, 0, 0); -- thanks
INSERT INTO FORM (word_id, hash, form) VALUES (5, 371683401, X'7468616E6B73');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (6, X'706C65617365', NULL, 8, 0, 0); -- please
INSERT INTO FORM (word_id, hash, form) VALUES (6, 220015354, X'706C65617365');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (7, X'6D616E', NULL, 0, 0, 0); -- man
INSERT INTO FORM (word_id, hash, form) VALUES (7, 122012, X'6D616E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (8, X'776F6D616E', NULL, 0, 0, 0); -- woman
INSERT INTO FORM (word_id, hash, form) VALUES (8, 145235618, X'776F6D616E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (9, X'6368696C64', NULL, 0, 0, 0); -- child
INSERT INTO FORM (word_id, hash, form) VALUES (9, 121261636, X'6368696C64');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (10, X'667269656E64', NULL, 0, 0, 0); -- friend
INSERT INTO FORM (word_id, hash, form) VALUES (10, -164075112, X'667269656E64');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (11, X'66616D696C79', NULL, 0, 0, 0); -- family
INSERT INTO FORM (word_id, hash, form) VALUES (11, -184087710, X'66616D696C79');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (12, X'686F757365', NULL, 0, 0, 0); -- house
INSERT INTO FORM (word_id, hash, form) VALUES (12, 127456100, X'686F757365');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (13, X'63697479', NULL, 0, 0, 0); -- city
INSERT INTO FORM (word_id, hash, form) VALUES (13, 3676057, X'63697479');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (14, X'737472656574', NULL, 0, 0, 0); -- street
INSERT INTO FORM (word_id, hash, form) VALUES (14, 347379991, X'737472656574');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (15, X'7761746572', NULL, 0, 0, 0); -- water
INSERT INTO FORM (word_id, hash, form) VALUES (15, 144740259, X'7761746572');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (16, X'6272656164', NULL, 0, 0, 0); -- bread
INSERT INTO FORM (word_id, hash, form) VALUES (16, 120430366, X'6272656164');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (17, X'6D696C6B', NULL, 0, 0, 0); -- milk
INSERT INTO FORM (word_id, hash, form) VALUES (17, 4035149, X'6D696C6B');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (18, X'746561', NULL, 0, 0, 0); -- tea
INSERT INTO FORM (word_id, hash, form) VALUES (18, 129754, X'746561');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (19, X'636F66666565', NULL, 0, 0, 0); -- coffee
INSERT INTO FORM (word_id, hash, form) VALUES (19, -285146072, X'636F66666565');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (20, X'6170706C65', NULL, 0, 0, 0); -- apple
INSERT INTO FORM (word_id, hash, form) VALUES (20, 119184914, X'6170706C65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (21, X'626F6F6B', NULL, 0, 0, 0); -- book
INSERT INTO FORM (word_id, hash, form) VALUES (21, 3646475, X'626F6F6B');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (22, X'7461626C65', NULL, 0, 0, 0); -- table
INSERT INTO FORM (word_id, hash, form) VALUES (22, 141163112, X'7461626C65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (23, X'6368616972', NULL, 0, 0, 0); -- chair
INSERT INTO FORM (word_id, hash, form) VALUES (23, 121252839, X'6368616972');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (24, X'646F6F72', NULL, 0, 0, 0); -- door
INSERT INTO FORM (word_id, hash, form) VALUES (24, 3718356, X'646F6F72');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (25, X'77696E646F77', NULL, 0, 0, 0); -- window
INSERT INTO FORM (word_id, hash, form) VALUES (25, 490731928, X'77696E646F77');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (26, X'636172', NULL, 0, 0, 0); -- car
INSERT INTO FORM (word_id, hash, form) VALUES (26, 111126, X'636172');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (27, X'747261696E', NULL, 0, 0, 0); -- train
INSERT INTO FORM (word_id, hash, form) VALUES (27, 141772862, X'747261696E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (28, X'7469636B6574', NULL, 0, 0, 0); -- ticket
INSERT INTO FORM (word_id, hash, form) VALUES (28, 372937732, X'7469636B6574');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (29, X'6D6F6E6579', NULL, 0, 0, 0); -- money
INSERT INTO FORM (word_id, hash, form) VALUES (29, 133377640, X'6D6F6E6579');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (30, X'646179', NULL, 0, 0, 0); -- day
INSERT INTO FORM (word_id, hash, form) VALUES (30, 112222, X'646179');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (31, X'6E69676874', NULL, 0, 0, 0); -- night
INSERT INTO FORM (word_id, hash, form) VALUES (31, 134340410, X'6E69676874');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (32, X'6D6F726E696E67', NULL, 0, 0, 0); -- morning
INSERT INTO FORM (word_id, hash, form) VALUES (32, -775584678, X'6D6F726E696E67');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (33, X'6576656E696E67', NULL, 0, 0, 0); -- evening
INSERT INTO FORM (word_id, hash, form) VALUES (33, 2036104236, X'6576656E696E67');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (34, X'7765656B', NULL, 0, 0, 0); -- week
INSERT INTO FORM (word_id, hash, form) VALUES (34, 4389932, X'7765656B');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (35, X'79656172', NULL, 0, 0, 0); -- year
INSERT INTO FORM (word_id, hash, form) VALUES (35, 4461681, X'79656172');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (36, X'74696D65', NULL, 0, 0, 0); -- time
INSERT INTO FORM (word_id, hash, form) VALUES (36, 4286735, X'74696D65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (37, X'776F726B', NULL, 0, 0, 0); -- work
INSERT INTO FORM (word_id, hash, form) VALUES (37, 4401251, X'776F726B');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (38, X'7363686F6F6C', NULL, 0, 0, 0); -- school
INSERT INTO FORM (word_id, hash, form) VALUES (38, 326871176, X'7363686F6F6C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (39, X'6C616E6775616765', NULL, 0, 0, 0); -- language
INSERT INTO FORM (word_id, hash, form) VALUES (39, -558368828, X'6C616E6775616765');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (40, X'776F7264', NULL, 0, 0, 0); -- word
INSERT INTO FORM (word_id, hash, form) VALUES (40, 4401244, X'776F7264');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (41, X'6E616D65', NULL, 0, 0, 0); -- name
INSERT INTO FORM (word_id, hash, form) VALUES (41, 4062401, X'6E616D65');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (42, X'646F67', NULL, 0, 0, 0); -- dog
INSERT INTO FORM (word_id, hash, form) VALUES (42, 112666, X'646F67');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (43, X'636174', NULL, 0, 0, 0); -- cat
INSERT INTO FORM (word_id, hash, form) VALUES (43, 111128, X'636174');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (44, X'73756E', NULL, 0, 0, 0); -- sun
INSERT INTO FORM (word_id, hash, form) VALUES (44, 129206, X'73756E');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (45, X'676F', NULL, 1, 0, 0); -- go
INSERT INTO FORM (word_id, hash, form) VALUES (45, 3510, X'676F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (46, X'736565', NULL, 1, 0, 0); -- see
INSERT INTO FORM (word_id, hash, form) VALUES (46, 128669, X'736565');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (47, X'6B6E6F77', NULL, 1, 0, 0); -- know
INSERT INTO FORM (word_id, hash, form) VALUES (47, 3968831, X'6B6E6F77');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (48, X'737065616B', NULL, 1, 0, 0); -- speak
INSERT INTO FORM (word_id, hash, form) VALUES (48, 140519156, X'737065616B');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (49, X'72656164', NULL, 1, 0, 0); -- read
INSERT INTO FORM (word_id, hash, form) VALUES (49, 4210108, X'72656164');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (50, X'7772697465', NULL, 1, 0, 0); -- write
INSERT INTO FORM (word_id, hash, form) VALUES (50, 145339691, X'7772697465');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (51, X'656174', NULL, 1, 0, 0); -- eat
INSERT INTO FORM (word_id, hash, form) VALUES (51, 113306, X'656174');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (52, X'6472696E6B', NULL, 1, 0, 0); -- drink
INSERT INTO FORM (word_id, hash, form) VALUES (52, 122807000, X'6472696E6B');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (53, X'627579', NULL, 1, 0, 0); -- buy
INSERT INTO FORM (word_id, hash, form) VALUES (53, 110704, X'627579');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (54, X'6C697665', NULL, 1, 0, 0); -- live
INSERT INTO FORM (word_id, hash, form) VALUES (54, 3999536, X'6C697665');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (55, X'6C6F7665', NULL, 1, 0, 0); -- love
INSERT INTO FORM (word_id, hash, form) VALUES (55, 4006070, X'6C6F7665');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (56, X'626967', NULL, 2, 0, 0); -- big
INSERT INTO FORM (word_id, hash, form) VALUES (56, 110290, X'626967');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (57, X'736D616C6C', NULL, 2, 0, 0); -- small
INSERT INTO FORM (word_id, hash, form) VALUES (57, 140407353, X'736D616C6C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (58, X'676F6F64', NULL, 2, 0, 0); -- good
INSERT INTO FORM (word_id, hash, form) VALUES (58, 3826153, X'676F6F64');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (59, X'626164', NULL, 2, 0, 0); -- bad
INSERT INTO FORM (word_id, hash, form) VALUES (59, 110023, X'626164');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (60, X'6E6577', NULL, 2, 0, 0); -- new
INSERT INTO FORM (word_id, hash, form) VALUES (60, 123242, X'6E6577');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (61, X'6F6C64', NULL, 2, 0, 0); -- old
INSERT INTO FORM (word_id, hash, form) VALUES (61, 124543, X'6F6C64');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (62, X'746F646179', NULL, 3, 0, 0); -- today
INSERT INTO FORM (word_id, hash, form) VALUES (62, 141668065, X'746F646179');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (63, X'68657265', NULL, 3, 0, 0); -- here
INSERT INTO FORM (word_id, hash, form) VALUES (63, 3851300, X'68657265');
