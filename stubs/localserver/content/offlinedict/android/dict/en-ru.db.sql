-- Translations en-ru of the sample offline dictionary (OfflineDictionary2 layout; the content stand-in
-- server builds the SQLite file en-ru.db from this script). Words are plain UTF-8, not encrypted
-- as the app's own dictionaries are, and OPTIONS holds no BINDING row: the app's binding check
-- (OfflineDictionary2Installation.checkBinding) refuses this file, as it should for data that is
-- not bound to the app.
CREATE TABLE OPTIONS (name TEXT, value TEXT);
INSERT INTO OPTIONS (name, value) VALUES ('VERSION', '1.0');
INSERT INTO OPTIONS (name, value) VALUES ('DATE', '2024-01-01');
CREATE TABLE TRANSLATION (src INTEGER, tgt INTEGER, dict INTEGER);
CREATE INDEX TRANSLATION_SRC ON TRANSLATION (src);
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (1, 1, 1); -- hello = привет
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (2, 2, 1); -- goodbye = до свидания
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (3, 3, 1); -- yes = да
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (4, 4, 1); -- no = нет
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (5, 5, 1); -- thanks = спасибо
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (6, 6, 1); -- please = пожалуйста
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (7, 7, 1); -- man = мужчина
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (8, 8, 1); -- woman = женщина
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (9, 9, 1); -- child = ребёнок
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (10, 10, 1); -- friend = друг
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (11, 11, 1); -- family = семья
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (12, 12, 1); -- house = дом
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (13, 13, 1); -- city = город
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (14, 14, 1); -- street = улица
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (15, 15, 1); -- water = вода
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (16, 16, 1); -- bread = хлеб
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (17, 17, 1); -- milk = молоко
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (18, 18, 1); -- tea = чай
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (19, 19, 1); -- coffee = кофе
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (20, 20, 1); -- apple = яблоко
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (21, 21, 1); -- book = книга
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (22, 22, 1); -- table = стол
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (23, 23, 1); -- chair = стул
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (24, 24, 1); -- door = дверь
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (25, 25, 1); -- window = окно
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (26, 26, 1); -- car = машина
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (27, 27, 1); -- train = поезд
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (28, 28, 1); -- ticket = билет
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (29, 29, 1); -- money = деньги
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (30, 30, 1); -- day = день
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (31, 31, 1); -- night = ночь
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (32, 32, 1); -- morning = утро
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (33, 33, 1); -- evening = вечер
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (34, 34, 1); -- week = неделя
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (35, 35, 1); -- year = год
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (36, 36, 1); -- time = время
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (37, 37, 1); -- work = работа
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (38, 38, 1); -- school = школа
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (39, 39, 1); -- language = язык
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (40, 40, 1); -- word = слово
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (41, 41, 1); -- name = имя
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (42, 42, 1); -- dog = собака
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (43, 43, 1); -- cat = кошка
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (44, 44, 1); -- sun = солнце
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (45, 45, 1); -- go = идти
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (46, 46, 1); -- see = видеть
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (47, 47, 1); -- know = знать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (48, 48, 1); -- speak = говорить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (49, 49, 1); -- read = читать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (50, 50, 1); -- write = писать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (51, 51, 1); -- eat = есть
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (52, 52, 1); -- drink = пить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (53, 53, 1); -- buy = покупать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (54, 54, 1); -- live = жить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (55, 55, 1); -- love = любить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (56, 56, 1); -- big = большой
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (57, 57, 1); -- small = маленький
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (58, 58, 1); -- good = хороший
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (59, 59, 1); -- bad = плохой
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (60, 60, 1); -- new = новый
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (61, 61, 1); -- old = старый
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (62, 62, 1); -- today = сегодня
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (63, 63, 1); -- here = здесь
