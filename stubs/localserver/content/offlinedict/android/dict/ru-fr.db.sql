-- Translations ru-fr of the sample offline dictionary (OfflineDictionary2 layout; the content stand-in
-- server builds the SQLite file ru-fr.db from this script). Words are plain UTF-8, not encrypted
-- as the app's own dictionaries are, and OPTIONS holds no BINDING row: the app's binding check
-- (OfflineDictionary2Installation.checkBinding) refuses this file, as it should for data that is
-- not bound to the app.
CREATE TABLE OPTIONS (name TEXT, value TEXT);
INSERT INTO OPTIONS (name, value) VALUES ('VERSION', '1.0');
INSERT INTO OPTIONS (name, value) VALUES ('DATE', '2024-01-01');
CREATE TABLE TRANSLATION (src INTEGER, tgt INTEGER, dict INTEGER);
CREATE INDEX TRANSLATION_SRC ON TRANSLATION (src);
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (1, 1, 1); -- привет = bonjour
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (2, 2, 1); -- до свидания = au revoir
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (3, 3, 1); -- да = oui
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (4, 4, 1); -- нет = non
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (5, 5, 1); -- спасибо = merci
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (6, 6, 1); -- пожалуйста = s'il vous plaît
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (7, 7, 1); -- мужчина = homme
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (8, 8, 1); -- женщина = femme
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (9, 9, 1); -- ребёнок = enfant
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (10, 10, 1); -- друг = ami
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (11, 11, 1); -- семья = famille
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (12, 12, 1); -- дом = maison
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (13, 13, 1); -- город = ville
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (14, 14, 1); -- улица = rue
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (15, 15, 1); -- вода = eau
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (16, 16, 1); -- хлеб = pain
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (17, 17, 1); -- молоко = lait
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (18, 18, 1); -- чай = thé
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (19, 19, 1); -- кофе = café
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (20, 20, 1); -- яблоко = pomme
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (21, 21, 1); -- книга = livre
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (22, 22, 1); -- стол = table
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (23, 23, 1); -- стул = chaise
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (24, 24, 1); -- дверь = porte
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (25, 25, 1); -- окно = fenêtre
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (26, 26, 1); -- машина = voiture
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (27, 27, 1); -- поезд = train
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (28, 28, 1); -- билет = billet
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (29, 29, 1); -- деньги = argent
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (30, 30, 1); -- день = jour
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (31, 31, 1); -- ночь = nuit
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (32, 32, 1); -- утро = matin
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (33, 33, 1); -- вечер = soir
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (34, 34, 1); -- неделя = semaine
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (35, 35, 1); -- год = année
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (36, 36, 1); -- время = temps
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (37, 37, 1); -- работа = travail
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (38, 38, 1); -- школа = école
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (39, 39, 1); -- язык = langue
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (40, 40, 1); -- слово = mot
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (41, 41, 1); -- имя = nom
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (42, 42, 1); -- собака = chien
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (43, 43, 1); -- кошка = chat
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (44, 44, 1); -- солнце = soleil
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (45, 45, 1); -- идти = aller
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (46, 46, 1); -- видеть = voir
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (47, 47, 1); -- знать = savoir
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (48, 48, 1); -- говорить = parler
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (49, 49, 1); -- читать = lire
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (50, 50, 1); -- писать = écrire
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (51, 51, 1); -- есть = manger
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (52, 52, 1); -- пить = boire
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (53, 53, 1); -- покупать = acheter
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (54, 54, 1); -- жить = vivre
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (55, 55, 1); -- любить = aimer
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (56, 56, 1); -- большой = grand
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (57, 57, 1); -- маленький = petit
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (58, 58, 1); -- хороший = bon
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (59, 59, 1); -- плохой = mauvais
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (60, 60, 1); -- новый = nouveau
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (61, 61, 1); -- старый = vieux
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (62, 62, 1); -- сегодня = aujourd'hui
INSERT INTO TRANSLATION (src, tgt, dict) VALUES (63, 63, 1); -- здесь = ici
