-- Translations de-ru of the sample offline dictionary (OfflineDictionary2 layout; the content stand-in
-- server builds the SQLite file de-ru.db from this script). Words are plain UTF-8, not encrypted
-- as the app's own dictionaries are, and OPTIONS holds no BINDING row: the app's binding check
-- (OfflineDictionary2Installation.checkBinding) refuses this file, as it should for data that is
-- not bound to the app.
CREATE TABLE OPTIONS (name TEXT, value TEXT);
INSERT INTO OPTIONS (name, value) VALUES ('VERSION', '1.0');
INSERT INTO OPTIONS (name, value) VALUES ('DATE', '2024-01-01');
CREATE TABLE TRANSLATION (src INTEGER, tgt INTEGER, dict INTEGER);
CREATE INDEX TRANSLATION_SRC ON TRANSLATION (src);
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (1, 1, 1); -- hallo = привет
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (2, 2, 1); -- auf Wiedersehen = до свидания
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (3, 3, 1); -- ja = да
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (4, 4, 1); -- nein = нет
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (5, 5, 1); -- danke = спасибо
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (6, 6, 1); -- bitte = пожалуйста
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (7, 7, 1); -- Mann = мужчина
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (8, 8, 1); -- Frau = женщина
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (9, 9, 1); -- Kind = ребёнок
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (10, 10, 1); -- Freund = друг
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (11, 11, 1); -- Familie = семья
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (12, 12, 1); -- Haus = дом
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (13, 13, 1); -- Stadt = город
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (14, 14, 1); -- Straße = улица
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (15, 15, 1); -- Wasser = вода
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (16, 16, 1); -- Brot = хлеб
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (17, 17, 1); -- Milch = молоко
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (18, 18, 1); -- Tee = чай
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (19, 19, 1); -- Kaffee = кофе
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (20, 20, 1); -- Apfel = яблоко
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (21, 21, 1); -- Buch = книга
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (22, 22, 1); -- Tisch = стол
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (23, 23, 1); -- Stuhl = стул
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (24, 24, 1); -- Tür = дверь
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (25, 25, 1); -- Fenster = окно
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (26, 26, 1); -- Auto = машина
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (27, 27, 1); -- Zug = поезд
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (28, 28, 1); -- Fahrkarte = билет
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (29, 29, 1); -- Geld = деньги
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (30, 30, 1); -- Tag = день
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (31, 31, 1); -- Nacht = ночь
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (32, 32, 1); -- Morgen = утро
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (33, 33, 1); -- Abend = вечер
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (34, 34, 1); -- Woche = неделя
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (35, 35, 1); -- Jahr = год
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (36, 36, 1); -- Zeit = время
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (37, 37, 1); -- Arbeit = работа
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (38, 38, 1); -- Schule = школа
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (39, 39, 1); -- Sprache = язык
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (40, 40, 1); -- Wort = слово
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (41, 41, 1); -- Name = имя
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (42, 42, 1); -- Hund = собака
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (43, 43, 1); -- Katze = кошка
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (44, 44, 1); -- Sonne = солнце
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (45, 45, 1); -- gehen = идти
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (46, 46, 1); -- sehen = видеть
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (47, 47, 1); -- wissen = знать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (48, 48, 1); -- sprechen = говорить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (49, 49, 1); -- lesen = читать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (50, 50, 1); -- schreiben = писать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (51, 51, 1); -- essen = есть
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (52, 52, 1); -- trinken = пить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (53, 53, 1); -- kaufen = покупать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (54, 54, 1); -- leben = жить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (55, 55, 1); -- lieben = любить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (56, 56, 1); -- groß = большой
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (57, 57, 1); -- klein = маленький
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (58, 58, 1); -- gut = хороший
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (59, 59, 1); -- schlecht = плохой
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (60, 60, 1); -- neu = новый
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (61, 61, 1); -- alt = старый
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (62, 62, 1); -- heute = сегодня
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (63, 63, 1); -- hier = здесь
