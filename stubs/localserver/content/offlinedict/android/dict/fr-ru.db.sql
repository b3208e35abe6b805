-- Translations fr-ru of the sample offline dictionary (OfflineDictionary2 layout; the content stand-in
-- server builds the SQLite file fr-ru.db from this script). Words are plain UTF-8, not encrypted
-- as the app's own dictionaries are, and OPTIONS holds no BINDING row: the app's binding check
-- (OfflineDictionary2Installation.checkBinding) refuses this file, as it should for data that is
-- not bound to the app.
CREATE TABLE OPTIONS (name TEXT, value TEXT);
INSERT INTO OPTIONS (name, value) VALUES ('VERSION', '1.0');
INSERT INTO OPTIONS (name, value) VALUES ('DATE', '2024-01-01');
CREATE TABLE TRANSLATION (src INTEGER, tgt INTEGER, dict INTEGER);
CREATE INDEX TRANSLATION_SRC ON TRANSLATION (src);
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (1, 1, 1); -- bonjour = привет
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (2, 2, 1); -- au revoir = до свидания
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (3, 3, 1); -- oui = да
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (4, 4, 1); -- non = нет
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (5, 5, 1); -- merci = спасибо
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (6, 6, 1); -- s'il vous plaît = пожалуйста
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (7, 7, 1); -- homme = мужчина
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (8, 8, 1); -- femme = женщина
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (9, 9, 1); -- enfant = ребёнок
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (10, 10, 1); -- ami = друг
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (11, 11, 1); -- famille = семья
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (12, 12, 1); -- maison = дом
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (13, 13, 1); -- ville = город
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (14, 14, 1); -- rue = улица
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (15, 15, 1); -- eau = вода
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (16, 16, 1); -- pain = хлеб
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (17, 17, 1); -- lait = молоко
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (18, 18, 1); -- thé = чай
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (19, 19, 1); -- café = кофе
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (20, 20, 1); -- pomme = яблоко
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (21, 21, 1); -- livre = книга
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (22, 22, 1); -- table = стол
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (23, 23, 1); -- chaise = стул
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (24, 24, 1); -- porte = дверь
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (25, 25, 1); -- fenêtre = окно
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (26, 26, 1); -- voiture = машина
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (27, 27, 1); -- train = поезд
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (28, 28, 1); -- billet = билет
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (29, 29, 1); -- argent = деньги
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (30, 30, 1); -- jour = день
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (31, 31, 1); -- nuit = ночь
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (32, 32, 1); -- matin = утро
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (33, 33, 1); -- soir = вечер
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (34, 34, 1); -- semaine = неделя
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (35, 35, 1); -- année = год
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (36, 36, 1); -- temps = время
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (37, 37, 1); -- travail = работа
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (38, 38, 1); -- école = школа
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (39, 39, 1); -- langue = язык
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (40, 40, 1); -- mot = слово
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (41, 41, 1); -- nom = имя
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (42, 42, 1); -- chien = собака
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (43, 43, 1); -- chat = кошка
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (44, 44, 1); -- soleil = солнце
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (45, 45, 1); -- aller = идти
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (46, 46, 1); -- voir = видеть
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (47, 47, 1); -- savoir = знать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (48, 48, 1); -- parler = говорить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (49, 49, 1); -- lire = читать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (50, 50, 1); -- écrire = писать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (51, 51, 1); -- manger = есть
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (52, 52, 1); -- boire = пить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (53, 53, 1); -- acheter = покупать
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (54, 54, 1); -- vivre = жить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (55, 55, 1); -- aimer = любить
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (56, 56, 1); -- grand = большой
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (57, 57, 1); -- petit = маленький
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (58, 58, 1); -- bon = хороший
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (59, 59, 1); -- mauvais = плохой
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (60, 60, 1); -- nouveau = новый
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (61, 61, 1); -- vieux = старый
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (62, 62, 1); -- aujourd'hui = сегодня
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (63, 63, 1); -- ici = здесь
