-- Words of language ru of the sample offline dictionary (OfflineDictionary2 layout; the content stand-in
-- server builds the SQLite file ru.db from this script). Words are plain UTF-8, not encrypted
-- as the app's own dictionaries are, and OPTIONS holds no BINDING row: the app's binding check
-- (OfflineDictionary2Installation.checkBinding) refuses this file, as it should for data that is
-- not bound to the app.
CREATE TABLE OPTIONS (name TEXT, value TEXT);
INSERT INTO OPTIONS (name, value) VALUES ('VERSION', '1.0');
INSERT INTO OPTIONS (name, value) VALUES ('DATE', '2024-01-01');
CREATE TABLE WORD (_id INTEGER PRIMARY KEY, word BLOB, transcription BLOB NULL, psp INTEGER, gender INTEGER, forvo INTEGER);
CREATE TABLE FORM (word_id INTEGER, hash INTEGER, form BLOB);
CREATE INDEX FORM_HASH ON FORM (hash);
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (1, X'D0BFD180D0B8D0B2D0B5D182', NULL, 8, 0, 0); -- привет
INSERT INTO FORM (word_id, hash, form) VALUES (1, 920799456, X'D0BFD180D0B8D0B2D0B5D182');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (2, X'D0B4D0BE20D181D0B2D0B8D0B4D0B0D0BDD0B8D18F', NULL, 8, 0, 0); -- до свидания
INSERT INTO FORM (word_id, hash, form) VALUES (2, 1503257797, X'D0B4D0BE20D181D0B2D0B8D0B4D0B0D0BDD0B8D18F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (3, X'D0B4D0B0', NULL, 8, 0, 0); -- да
INSERT INTO FORM (word_id, hash, form) VALUES (3, 36580, X'D0B4D0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (4, X'D0BDD0B5D182', NULL, 8, 0, 0); -- нет
INSERT INTO FORM (word_id, hash, form) VALUES (4, 1218196, X'D0BDD0B5D182');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (5, X'D181D0BFD0B0D181D0B8D0B1D0BE', NULL, 8, 0, 0); -- спасибо
INSERT INTO FORM (word_id, hash, form) VALUES (5, -1438500296, X'D181D0BFD0B0D181D0B8D0B1D0BE');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (6, X'D0BFD0BED0B6D0B0D0BBD183D0B9D181D182D0B0', NULL, 8, 0, 0); -- пожалуйста
INSERT INTO FORM (word_id, hash, form) VALUES (6, -1281413459, X'D0BFD0BED0B6D0B0D0BBD183D0B9D181D182D0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (7, X'D0BCD183D0B6D187D0B8D0BDD0B0', NULL, 0, 1, 0); -- мужчина
INSERT INTO FORM (word_id, hash, form) VALUES (7, 857967553, X'D0BCD183D0B6D187D0B8D0BDD0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (8, X'D0B6D0B5D0BDD189D0B8D0BDD0B0', NULL, 0, 2, 0); -- женщина
INSERT INTO FORM (word_id, hash, form) VALUES (8, 1159572150, X'D0B6D0B5D0BDD189D0B8D0BDD0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (9, X'D180D0B5D0B1D191D0BDD0BED0BA', NULL, 0, 1, 0); -- ребёнок
INSERT INTO FORM (word_id, hash, form) VALUES (9, 1175411884, X'D180D0B5D0B1D191D0BDD0BED0BA');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (10, X'D0B4D180D183D0B3', NULL, 0, 1, 0); -- друг
INSERT INTO FORM (word_id, hash, form) VALUES (10, 39890122, X'D0B4D180D183D0B3');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (11, X'D181D0B5D0BCD18CD18F', NULL, 0, 2, 0); -- семья
INSERT INTO FORM (word_id, hash, form) VALUES (11, 1331389997, X'D181D0B5D0BCD18CD18F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (12, X'D0B4D0BED0BC', NULL, 0, 1, 0); -- дом
INSERT INTO FORM (word_id, hash, form) VALUES (12, 1208686, X'D0B4D0BED0BC');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (13, X'D0B3D0BED180D0BED0B4', NULL, 0, 1, 0); -- город
INSERT INTO FORM (word_id, hash, form) VALUES (13, 1315114403, X'D0B3D0BED180D0BED0B4');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (14, X'D183D0BBD0B8D186D0B0', NULL, 0, 2, 0); -- улица
INSERT INTO FORM (word_id, hash, form) VALUES (14, 1333972876, X'D183D0BBD0B8D186D0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (15, X'D0B2D0BED0B4D0B0', NULL, 0, 2, 0); -- вода
INSERT INTO FORM (word_id, hash, form) VALUES (15, 39815572, X'D0B2D0BED0B4D0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (16, X'D185D0BBD0B5D0B1', NULL, 0, 1, 0); -- хлеб
INSERT INTO FORM (word_id, hash, form) VALUES (16, 40495142, X'D185D0BBD0B5D0B1');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (17, X'D0BCD0BED0BBD0BED0BAD0BE', NULL, 0, 3, 0); -- молоко
INSERT INTO FORM (word_id, hash, form) VALUES (17, 801142475, X'D0BCD0BED0BBD0BED0BAD0BE');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (18, X'D187D0B0D0B9', NULL, 0, 1, 0); -- чай
INSERT INTO FORM (word_id, hash, form) VALUES (18, 1228912, X'D187D0B0D0B9');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (19, X'D0BAD0BED184D0B5', NULL, 0, 1, 0); -- кофе
INSERT INTO FORM (word_id, hash, form) VALUES (19, 40103601, X'D0BAD0BED184D0B5');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (20, X'D18FD0B1D0BBD0BED0BAD0BE', NULL, 0, 3, 0); -- яблоко
INSERT INTO FORM (word_id, hash, form) VALUES (20, 1529297969, X'D18FD0B1D0BBD0BED0BAD0BE');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (21, X'D0BAD0BDD0B8D0B3D0B0', NULL, 0, 2, 0); -- книга
INSERT INTO FORM (word_id, hash, form) VALUES (21, 1323370834, X'D0BAD0BDD0B8D0B3D0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (22, X'D181D182D0BED0BB', NULL, 0, 1, 0); -- стол
INSERT INTO FORM (word_id, hash, form) VALUES (22, 40359324, X'D181D182D0BED0BB');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (23, X'D181D182D183D0BB', NULL, 0, 1, 0); -- стул
INSERT INTO FORM (word_id, hash, form) VALUES (23, 40359489, X'D181D182D183D0BB');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (24, X'D0B4D0B2D0B5D180D18C', NULL, 0, 2, 0); -- дверь
INSERT INTO FORM (word_id, hash, form) VALUES (24, 1315857191, X'D0B4D0B2D0B5D180D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (25, X'D0BED0BAD0BDD0BE', NULL, 0, 3, 0); -- окно
INSERT INTO FORM (word_id, hash, form) VALUES (25, 40242771, X'D0BED0BAD0BDD0BE');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (26, X'D0BCD0B0D188D0B8D0BDD0B0', NULL, 0, 2, 0); -- машина
INSERT INTO FORM (word_id, hash, form) VALUES (26, 785000313, X'D0BCD0B0D188D0B8D0BDD0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (27, X'D0BFD0BED0B5D0B7D0B4', NULL, 0, 1, 0); -- поезд
INSERT INTO FORM (word_id, hash, form) VALUES (27, 1329333245, X'D0BFD0BED0B5D0B7D0B4');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (28, X'D0B1D0B8D0BBD0B5D182', NULL, 0, 1, 0); -- билет
INSERT INTO FORM (word_id, hash, form) VALUES (28, 1312521211, X'D0B1D0B8D0BBD0B5D182');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (29, X'D0B4D0B5D0BDD18CD0B3D0B8', NULL, 0, 4, 0); -- деньги
INSERT INTO FORM (word_id, hash, form) VALUES (29, 477472925, X'D0B4D0B5D0BDD18CD0B3D0B8');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (30, X'D0B4D0B5D0BDD18C', NULL, 0, 1, 0); -- день
INSERT INTO FORM (word_id, hash, form) VALUES (30, 39877970, X'D0B4D0B5D0BDD18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (31, X'D0BDD0BED187D18C', NULL, 0, 2, 0); -- ночь
INSERT INTO FORM (word_id, hash, form) VALUES (31, 40211534, X'D0BDD0BED187D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (32, X'D183D182D180D0BE', NULL, 0, 3, 0); -- утро
INSERT INTO FORM (word_id, hash, form) VALUES (32, 40431267, X'D183D182D180D0BE');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (33, X'D0B2D0B5D187D0B5D180', NULL, 0, 1, 0); -- вечер
INSERT INTO FORM (word_id, hash, form) VALUES (33, 1313612387, X'D0B2D0B5D187D0B5D180');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (34, X'D0BDD0B5D0B4D0B5D0BBD18F', NULL, 0, 2, 0); -- неделя
INSERT INTO FORM (word_id, hash, form) VALUES (34, 829343269, X'D0BDD0B5D0B4D0B5D0BBD18F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (35, X'D0B3D0BED0B4', NULL, 0, 1, 0); -- год
INSERT INTO FORM (word_id, hash, form) VALUES (35, 1207589, X'D0B3D0BED0B4');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (36, X'D0B2D180D0B5D0BCD18F', NULL, 0, 3, 0); -- время
INSERT INTO FORM (word_id, hash, form) VALUES (36, 1313988338, X'D0B2D180D0B5D0BCD18F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (37, X'D180D0B0D0B1D0BED182D0B0', NULL, 0, 2, 0); -- работа
INSERT INTO FORM (word_id, hash, form) VALUES (37, 940722033, X'D180D0B0D0B1D0BED182D0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (38, X'D188D0BAD0BED0BBD0B0', NULL, 0, 2, 0); -- школа
INSERT INTO FORM (word_id, hash, form) VALUES (38, 1339872715, X'D188D0BAD0BED0BBD0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (39, X'D18FD0B7D18BD0BA', NULL, 0, 1, 0); -- язык
INSERT INTO FORM (word_id, hash, form) VALUES (39, 40850891, X'D18FD0B7D18BD0BA');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (40, X'D181D0BBD0BED0B2D0BE', NULL, 0, 3, 0); -- слово
INSERT INTO FORM (word_id, hash, form) VALUES (40, 1331606922, X'D181D0BBD0BED0B2D0BE');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (41, X'D0B8D0BCD18F', NULL, 0, 3, 0); -- имя
INSERT INTO FORM (word_id, hash, form) VALUES (41, 1212995, X'D0B8D0BCD18F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (42, X'D181D0BED0B1D0B0D0BAD0B0', NULL, 0, 2, 0); -- собака
INSERT INTO FORM (word_id, hash, form) VALUES (42, 996444810, X'D181D0BED0B1D0B0D0BAD0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (43, X'D0BAD0BED188D0BAD0B0', NULL, 0, 2, 0); -- кошка
INSERT INTO FORM (word_id, hash, form) VALUES (43, 1323424426, X'D0BAD0BED188D0BAD0B0');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (44, X'D181D0BED0BBD0BDD186D0B5', NULL, 0, 3, 0); -- солнце
INSERT INTO FORM (word_id, hash, form) VALUES (44, 996818738, X'D181D0BED0BBD0BDD186D0B5');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (45, X'D0B8D0B4D182D0B8', NULL, 1, 0, 0); -- идти
INSERT INTO FORM (word_id, hash, form) VALUES (45, 40020774, X'D0B8D0B4D182D0B8');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (46, X'D0B2D0B8D0B4D0B5D182D18C', NULL, 1, 0, 0); -- видеть
INSERT INTO FORM (word_id, hash, form) VALUES (46, 402411937, X'D0B2D0B8D0B4D0B5D182D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (47, X'D0B7D0BDD0B0D182D18C', NULL, 1, 0, 0); -- знать
INSERT INTO FORM (word_id, hash, form) VALUES (47, 1319804882, X'D0B7D0BDD0B0D182D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (48, X'D0B3D0BED0B2D0BED180D0B8D182D18C', NULL, 1, 0, 0); -- говорить
INSERT INTO FORM (word_id, hash, form) VALUES (48, -1100075641, X'D0B3D0BED0B2D0BED180D0B8D182D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (49, X'D187D0B8D182D0B0D182D18C', NULL, 1, 0, 0); -- читать
INSERT INTO FORM (word_id, hash, form) VALUES (49, 1224752863, X'D187D0B8D182D0B0D182D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (50, X'D0BFD0B8D181D0B0D182D18C', NULL, 1, 0, 0); -- писать
INSERT INTO FORM (word_id, hash, form) VALUES (50, 911633782, X'D0BFD0B8D181D0B0D182D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (51, X'D0B5D181D182D18C', NULL, 1, 0, 0); -- есть
INSERT INTO FORM (word_id, hash, form) VALUES (51, 39927140, X'D0B5D181D182D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (52, X'D0BFD0B8D182D18C', NULL, 1, 0, 0); -- пить
INSERT INTO FORM (word_id, hash, form) VALUES (52, 40276709, X'D0BFD0B8D182D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (53, X'D0BFD0BED0BAD183D0BFD0B0D182D18C', NULL, 1, 0, 0); -- покупать
INSERT INTO FORM (word_id, hash, form) VALUES (53, -460900041, X'D0BFD0BED0BAD183D0BFD0B0D182D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (54, X'D0B6D0B8D182D18C', NULL, 1, 0, 0); -- жить
INSERT INTO FORM (word_id, hash, form) VALUES (54, 39953276, X'D0B6D0B8D182D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (55, X'D0BBD18ED0B1D0B8D182D18C', NULL, 1, 0, 0); -- любить
INSERT INTO FORM (word_id, hash, form) VALUES (55, 780616192, X'D0BBD18ED0B1D0B8D182D18C');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (56, X'D0B1D0BED0BBD18CD188D0BED0B9', NULL, 2, 0, 0); -- большой
INSERT INTO FORM (word_id, hash, form) VALUES (56, -652828427, X'D0B1D0BED0BBD18CD188D0BED0B9');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (57, X'D0BCD0B0D0BBD0B5D0BDD18CD0BAD0B8D0B9', NULL, 2, 0, 0); -- маленький
INSERT INTO FORM (word_id, hash, form) VALUES (57, 1486648816, X'D0BCD0B0D0BBD0B5D0BDD18CD0BAD0B8D0B9');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (58, X'D185D0BED180D0BED188D0B8D0B9', NULL, 2, 0, 0); -- хороший
INSERT INTO FORM (word_id, hash, form) VALUES (58, -587846534, X'D185D0BED180D0BED188D0B8D0B9');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (59, X'D0BFD0BBD0BED185D0BED0B9', NULL, 2, 0, 0); -- плохой
INSERT INTO FORM (word_id, hash, form) VALUES (59, 915106452, X'D0BFD0BBD0BED185D0BED0B9');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (60, X'D0BDD0BED0B2D18BD0B9', NULL, 2, 0, 0); -- новый
INSERT INTO FORM (word_id, hash, form) VALUES (60, 1326958801, X'D0BDD0BED0B2D18BD0B9');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (61, X'D181D182D0B0D180D18BD0B9', NULL, 2, 0, 0); -- старый
INSERT INTO FORM (word_id, hash, form) VALUES (61, 1001170551, X'D181D182D0B0D180D18BD0B9');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (62, X'D181D0B5D0B3D0BED0B4D0BDD18F', NULL, 3, 0, 0); -- сегодня
INSERT INTO FORM (word_id, hash, form) VALUES (62, -1826408217, X'D181D0B5D0B3D0BED0B4D0BDD18F');
INSERT INTO WORD (_id, word, transcription, psp, gender, forvo) VALUES (63, X'D0B7D0B4D0B5D181D18C', NULL, 3, 0, 0); -- здесь
INSERT INTO FORM (word_id, hash, form) VALUES (63, 1319486861, X'D0B7D0B4D0B5D181D18C');
