-- Translations ru-en of the sample offline dictionary (OfflineDictionary2 layout; the content stand-in
-- server builds the SQLite file ru-en.db from this script). Words are plain UTF-8, not encrypted
-- as the app's own dictionaries are, and OPTIONS holds no BINDING row: the app's binding check
-- (OfflineDictionary2Installation.checkBinding) refuses this file, as it should for data that is
-- not bound to the app.
CREATE TABLE OPTIONS (name TEXT, value TEXT);
INSERT INTO OPTIONS (name, value) VALUES ('VERSION', '1.0');
INSERT INTO OPTIONS (name, value) VALUES ('DATE', '2024-01-01');
CREATE TABLE TRANSLATION (src INTEGER, tgt INTEGER, dict INTEGER);
CREATE INDEX TRANSLATION_SRC ON TRANSLATION (src);
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (1, 1, 1); -- привет = hello
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (2, 2, 1); -- до свидания = goodbye
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (3, 3, 1); -- да = yes
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (4, 4, 1); -- нет = no
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (5, 5, 1); -- спасибо = thanks
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (6, 6, 1); -- пожалуйста = please
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (7, 7, 1); -- мужчина = man
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (8, 8, 1); -- женщина = woman
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (9, 9, 1); -- ребёнок = child
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (10, 10, 1); -- друг = friend
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (11, 11, 1); -- семья = family
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (12, 12, 1); -- дом = house
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (13, 13, 1); -- город = city
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (14, 14, 1); -- улица = street
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (15, 15, 1); -- вода = water
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (16, 16, 1); -- хлеб = bread
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (17, 17, 1); -- молоко = milk
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (18, 18, 1); -- чай = tea
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (19, 19, 1); -- кофе = coffee
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (20, 20, 1); -- яблоко = apple
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (21, 21, 1); -- книга = book
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (22, 22, 1); -- стол = table
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (23, 23, 1); -- стул = chair
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (24, 24, 1); -- дверь = door
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (25, 25, 1); -- окно = window
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (26, 26, 1); -- машина = car
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (27, 27, 1); -- поезд = train
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (28, 28, 1); -- билет = ticket
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (29, 29, 1); -- деньги = money
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (30, 30, 1); -- день = day
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (31, 31, 1); -- ночь = night
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (32, 32, 1); -- утро = morning
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (33, 33, 1); -- вечер = evening
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (34, 34, 1); -- неделя = week
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (35, 35, 1); -- год = year
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (36, 36, 1); -- время = time
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (37, 37, 1); -- работа = work
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (38, 38, 1); -- школа = school
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (39, 39, 1); -- язык = language
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (40, 40, 1); -- слово = word
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (41, 41, 1); -- имя = name
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (42, 42, 1); -- собака = dog
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (43, 43, 1); -- кошка = cat
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (44, 44, 1); -- солнце = sun
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (45, 45, 1); -- идти = go
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (46, 46, 1); -- видеть = see
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (47, 47, 1); -- знать = know
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (48, 48, 1); -- говорить = speak
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (49, 49, 1); -- читать = read
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (50, 50, 1); -- писать = write
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (51, 51, 1); -- есть = eat
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (52, 52, 1); -- пить = drink
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (53, 53, 1); -- покупать = buy
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (54, 54, 1); -- жить = live
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (55, 55, 1); -- любить = love
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (56, 56, 1); -- большой = big
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (57, 57, 1); -- маленький = small
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (58, 58, 1); -- хороший = good
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (59, 59, 1); -- плохой = bad
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (60, 60, 1); -- новый = new
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (61, 61, 1); -- старый = old
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (62, 62, 1); -- сегодня = today
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (63, 63, 1); -- здесь = here
