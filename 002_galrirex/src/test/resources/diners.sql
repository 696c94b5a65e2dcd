-- place 1, category 1, two lunches and a soup; diner 1 (chip 0a0b0c0d, login novak/heslo1, credit 200)
-- valid without end, diner 2 (chip 0a0b0c0e, mala/heslo2, credit 200) valid until today, chip 0a0b0c0f blocked (CipStav 2)
INSERT INTO rtr_setting (checkJidelnicek) VALUES (1);
INSERT INTO tvydejny VALUES (1, 'Hlavni jidelna');
INSERT INTO tkategorie VALUES (1, 1, 1);
INSERT INTO tchody (Chod_Id, ChodTxt, ZkratkaChodu, CisloChodu, SymbolTerminalu, TypChodu) VALUES
    (1, 'Obed 1', 'O1', 1, 'O', 1), (2, 'Obed 2', 'O2', 2, 'O', 1), (3, 'Polevka', 'P', 1, 'P', 2);
INSERT INTO tcenik (Kategorie_Id, Chod_Id, Cena1VcetneDPH, Cena2VcetneDPH, PlatnostCenyOd) VALUES
    (1, 1, 50, 70, '2020-01-01'), (1, 2, 40, 60, '2020-01-01'), (1, 3, 10, 15, '2020-01-01');
INSERT INTO tcipy VALUES (1, '0a0b0c0d', 1), (2, '0a0b0c0e', 1), (3, '0a0b0c0f', 2);
INSERT INTO tstravnici (Stravnik_Id, Cip_Id, Kategorie_Id, PlatnostOd, PlatnostDo, Vydejna_Id) VALUES
    (1, 1, 1, '2020-01-01', NULL, 1), (2, 2, 1, '2020-01-01', CURDATE(), 1);
INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni, StravnikLoginName, StravnikPassword) VALUES
    (1, 'Jan', 'Novak', 'novak', 'heslo1'), (2, 'Eva', 'Mala', 'mala', 'heslo2');
INSERT INTO tdruhplatby VALUES (1, 1);
INSERT INTO tplatby (Stravnik_Id, Castka, DruhPlatby_Id) VALUES (1, 200, 1), (2, 200, 1);
INSERT INTO rtr_sablony (variant, id_misto, platiOd, platiDo, objednatdo, zrusitdo, vydejod, vydejdo) VALUES
    (1, 1, '2020-01-01', '2099-12-31', '23:59:59', '23:59:59', '00:00:00', '23:59:59'),
    (2, 1, '2020-01-01', '2099-12-31', '23:59:59', '23:59:59', '00:00:00', '23:59:59'),
    (3, 1, '2020-01-01', '2099-12-31', '23:59:59', '23:59:59', '00:00:00', '23:59:59');
-- approved menu of every course at place 1 for the next three weeks, 10 pieces each
INSERT INTO jidlo (Id_misto, Datum, cid, jidel_max, schvaleno)
    SELECT 1, CURDATE() + INTERVAL seq DAY, Chod_Id, 10, 1 FROM seq_0_to_21, tchody;
