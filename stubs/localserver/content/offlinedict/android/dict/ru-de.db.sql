-- Translations ru-de of the sample offline dictionary (OfflineDictionary2 layout; the content stand-in
-- server builds the SQLite file ru-de.db from this script). Words are plain UTF-8, not encrypted
-- as the app's own dictionaries are, and OPTIONS holds no BINDING row: the app's binding check
-- (OfflineDictionary2Installation.checkBinding) refuses this file, as it should for data that is
-- not bound to the app.
CREATE TABLE OPTIONS (name TEXT, value TEXT);
INSERT INTO OPTIONS (name, value) VALUES ('VERSION', '1.0');
INSERT INTO OPTIONS (name, value) VALUES ('DATE', '2024-01-01');
CREATE TABLE TRANSLATION (src INTEGER, tgt INTEGER, dict INTEGER);
CREATE INDEX TRANSLATION_SRC ON TRANSLATION (src);
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (1, 1, 1); -- привет = hallo
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (2, 2, 1); -- до свидания = auf Wiedersehen
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (3, 3, 1); -- да = ja
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (4, 4, 1); -- нет = nein
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (5, 5, 1); -- спасибо = danke
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (6, 6, 1); -- пожалуйста = bitte
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (7, 7, 1); -- мужчина = Mann
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (8, 8, 1); -- женщина = Frau
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (9, 9, 1); -- ребёнок = Kind
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (10, 10, 1); -- друг = Freund
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (11, 11, 1); -- семья = Familie
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (12, 12, 1); -- дом = Haus
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (13, 13, 1); -- город = Stadt
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (14, 14, 1); -- улица = Straße
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (15, 15, 1); -- вода = Wasser
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (16, 16, 1); -- хлеб = Brot
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (17, 17, 1); -- молоко = Milch
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (18, 18, 1); -- чай = Tee
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (19, 19, 1); -- кофе = Kaffee
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (20, 20, 1); -- яблоко = Apfel
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (21, 21, 1); -- книга = Buch
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (22, 22, 1); -- стол = Tisch
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (23, 23, 1); -- стул = Stuhl
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (24, 24, 1); -- дверь = Tür
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (25, 25, 1); -- окно = Fenster
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (26, 26, 1); -- машина = Auto
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (27, 27, 1); -- поезд = Zug
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (28, 28, 1); -- билет = Fahrkarte
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (29, 29, 1); -- деньги = Geld
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (30, 30, 1); -- день = Tag
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (31, 31, 1); -- ночь = Nacht
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (32, 32, 1); -- утро = Morgen
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (33, 33, 1); -- вечер = Abend
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (34, 34, 1); -- неделя = Woche
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (35, 35, 1); -- год = Jahr
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (36, 36, 1); -- время = Zeit
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (37, 37, 1); -- работа = Arbeit
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (38, 38, 1); -- школа = Schule
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (39, 39, 1); -- язык = Sprache
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (40, 40, 1); -- слово = Wort
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (41, 41, 1); -- имя = Name
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (42, 42, 1); -- собака = Hund
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (43, 43, 1); -- кошка = Katze
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (44, 44, 1); -- солнце = Sonne
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (45, 45, 1); -- идти = gehen
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (46, 46, 1); -- видеть = sehen
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (47, 47, 1); -- знать = wissen
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (48, 48, 1); -- говорить = sprechen
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (49, 49, 1); -- читать = lesen
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (50, 50, 1); -- писать = schreiben
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (51, 51, 1); -- есть = essen
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (52, 52, 1); -- пить = trinken
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (53, 53, 1); -- покупать = kaufen
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (54, 54, 1); -- жить = leben
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (55, 55, 1); -- любить = lieben
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (56, 56, 1); -- большой = groß
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (57, 57, 1); -- маленький = klein
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (58, 58, 1); -- хороший = gut
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (59, 59, 1); -- плохой = schlecht
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (60, 60, 1); -- новый = neu
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (61, 61, 1); -- старый = alt
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (62, 62, 1); -- сегодня = heute
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (63, 63, 1); -- здесь = hier
