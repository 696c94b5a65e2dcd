-- Tables and columns that the router (002_galrirex) and the web site (001_icant) read or write.
-- Load into an empty database: mariadb canteen < db/schema.sql

CREATE TABLE rtr_setting (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    checkJidelnicek TINYINT NOT NULL DEFAULT 1,
    saturday_sunday TINYINT NOT NULL DEFAULT 0,
    onlyOneMessPerDay TINYINT NOT NULL DEFAULT 0,
    onlyOneMessPerMeal TINYINT NOT NULL DEFAULT 0,
    useDonation TINYINT NOT NULL DEFAULT 0,
    useRelations TINYINT NOT NULL DEFAULT 0,
    runMesses TINYINT NOT NULL DEFAULT 0,
    watchTerminals TINYINT NOT NULL DEFAULT 0,
    usePlatne TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE rtr_terminals (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    Adress INT NOT NULL,
    Type INT NOT NULL,
    Mode INT NOT NULL DEFAULT 0,
    instanceNumber INT NOT NULL DEFAULT 1,
    hasGraphicalDisplay TINYINT NOT NULL DEFAULT 1,
    place_id INT NOT NULL DEFAULT 0,
    watchStamp DATETIME NULL
);

CREATE TABLE rtr_buttons (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    terminal_id INT NOT NULL,
    button INT NOT NULL,
    meal_id INT NOT NULL
);

CREATE TABLE rtr_meals (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    meal_id INT NOT NULL,
    terminal_id INT NOT NULL,
    beep INT NOT NULL DEFAULT 1,
    segment INT NOT NULL DEFAULT 1,
    cook VARCHAR(50) NULL,
    moreBeep INT NOT NULL DEFAULT 1,
    vydejod TIME NULL,
    vydejdo TIME NULL
);

CREATE TABLE rtr_messes (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    terminal_id INT NOT NULL,
    meal_id INT NOT NULL,
    showrest TINYINT NOT NULL DEFAULT 0,
    showposition INT NOT NULL
);

CREATE TABLE rtr_relace (
    relace_id INT AUTO_INCREMENT PRIMARY KEY,
    hlavni_chod_id INT NOT NULL,
    zavisly_chod_id INT NOT NULL,
    automat TINYINT NOT NULL DEFAULT 0,
    chody_cnt INT NOT NULL DEFAULT 1
);

-- order and issue templates: which course (variant) a place serves, when, with what deadlines
CREATE TABLE rtr_sablony (
    id INT AUTO_INCREMENT PRIMARY KEY,
    variant INT NOT NULL,
    id_misto INT NOT NULL,
    id_kategorie INT NOT NULL DEFAULT 0,
    Priority INT NOT NULL DEFAULT 0,
    platiOd DATE NOT NULL,
    platiDo DATE NOT NULL,
    objednatdo TIME NOT NULL,
    zrusitdo TIME NOT NULL,
    daysObjednat INT NOT NULL DEFAULT 0,
    daysZrusit INT NOT NULL DEFAULT 0,
    absoluteLimitObjednat TINYINT NOT NULL DEFAULT 0,
    absoluteLimitZrusit TINYINT NOT NULL DEFAULT 0,
    vydejod TIME NOT NULL,
    vydejdo TIME NOT NULL,
    relace_id INT NULL
);

CREATE TABLE tvydejny (
    Vydejna_Id INT AUTO_INCREMENT PRIMARY KEY,
    VydejnaTxt VARCHAR(50) NOT NULL
);

CREATE TABLE tkategorie (
    Kategorie_Id INT AUTO_INCREMENT PRIMARY KEY,
    VelikostPorce INT NOT NULL DEFAULT 1,
    PocetDot INT NOT NULL DEFAULT 0
);

CREATE TABLE tchody (
    Chod_Id INT AUTO_INCREMENT PRIMARY KEY,
    ChodTxt VARCHAR(50) NOT NULL,
    ZkratkaChodu VARCHAR(10) NULL,
    CisloChodu INT NOT NULL DEFAULT 1,
    SymbolTerminalu CHAR(1) NULL,
    VybranySymbol CHAR(1) NULL,
    PoradiChodu INT NOT NULL DEFAULT 0,
    TypChodu INT NOT NULL DEFAULT 0,
    ZobrazitChod TINYINT NOT NULL DEFAULT 1
);

CREATE TABLE tcenik (
    Cenik_Id INT AUTO_INCREMENT PRIMARY KEY,
    Kategorie_Id INT NOT NULL,
    Chod_Id INT NOT NULL,
    PocetKusu INT NOT NULL DEFAULT 1,
    PocetKusuDo INT NOT NULL DEFAULT 0,
    DotChod TINYINT NOT NULL DEFAULT 0,
    Cena1VcetneDPH DECIMAL(10,2) NOT NULL,
    Cena2VcetneDPH DECIMAL(10,2) NOT NULL DEFAULT 0,
    PlatnostCenyOd DATE NOT NULL,
    PlatnostCenyDo DATE NULL
);

-- the menu of a place: approved courses of a day and how many pieces may be ordered
CREATE TABLE jidlo (
    Id INT AUTO_INCREMENT PRIMARY KEY,
    Id_misto INT NOT NULL,
    Datum DATE NOT NULL,
    cid INT NOT NULL,
    jidel_max INT NOT NULL DEFAULT 0,
    schvaleno TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE tcipy (
    Cip_Id INT AUTO_INCREMENT PRIMARY KEY,
    CipKod VARCHAR(16) NOT NULL,
    CipStav INT NOT NULL DEFAULT 1
);

CREATE TABLE tstravnici (
    Stravnik_Id INT NOT NULL,
    Cip_Id INT NULL,
    Kategorie_Id INT NOT NULL,
    PlatnostOd DATE NOT NULL,
    PlatnostDo DATE NULL,
    SimulaceKr TINYINT NOT NULL DEFAULT 0,
    LimitKr DECIMAL(10,2) NOT NULL DEFAULT 0,
    Vydejna_Id INT NULL,
    SpecialniPravidlo INT NOT NULL DEFAULT 0,
    StravnikGSM VARCHAR(20) NULL,
    StravnikEMail VARCHAR(100) NULL
);

CREATE TABLE tstravnicistat (
    Stravnik_Id INT PRIMARY KEY,
    StravnikJmeno VARCHAR(50) NOT NULL,
    StravnikPrijmeni VARCHAR(50) NOT NULL,
    StravnikLoginName VARCHAR(50) NULL,
    StravnikPassword VARCHAR(50) NULL,
    zmenenyUdaje TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE tobjednavky (
    Objednavka_Id INT AUTO_INCREMENT PRIMARY KEY,
    Stravnik_Id INT NOT NULL,
    Kategorie_Id INT NOT NULL DEFAULT 0,
    Jidelna_Id INT NOT NULL DEFAULT 0,
    Vydejna_Id INT NOT NULL,
    Datum DATE NOT NULL,
    Chod_Id INT NOT NULL,
    Kusu INT NOT NULL DEFAULT 1,
    KusuC1 INT NULL,
    KusuC2 INT NULL,
    CasObj TIME NULL,
    DatumObj DATE NULL,
    ZdrojObj_Id INT NOT NULL DEFAULT 0,
    VydanoKusu INT NOT NULL DEFAULT 0,
    VydanoZdroj INT NULL,
    VydejPrvniDatum DATE NULL,
    VydejPrvniCas TIME NULL,
    VydejPosledniDatum DATE NULL,
    VydejPosledniCas TIME NULL,
    Platne INT NOT NULL DEFAULT 0,
    Burza TINYINT NOT NULL DEFAULT 0,
    BurzaDatumCas DATETIME NULL,
    UNIQUE KEY objednavka_den (Stravnik_Id, Vydejna_Id, Datum, Chod_Id)
);

CREATE TABLE tdruhplatby (
    DruhPlatby_Id INT AUTO_INCREMENT PRIMARY KEY,
    DruhPlatbyKonto INT NOT NULL DEFAULT 1
);

CREATE TABLE tplatby (
    Platba_Id INT AUTO_INCREMENT PRIMARY KEY,
    Stravnik_Id INT NOT NULL,
    Castka DECIMAL(10,2) NOT NULL,
    DruhPlatby_Id INT NOT NULL,
    ZpusobPlatby_Id INT NULL,
    CasPlatby TIME NULL,
    DatumPlatby DATE NULL
);

CREATE TABLE tuzaverka (
    Uzaverka_Id INT AUTO_INCREMENT PRIMARY KEY,
    Stravnik_Id INT NOT NULL,
    DatumUzaverky DATE NOT NULL,
    ZustatekKontaUz DECIMAL(10,2) NOT NULL
);

-- access terminal (type 1024): known chips and the passes written for them
CREATE TABLE tChips (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    ChipNumber VARCHAR(16) NOT NULL
);

CREATE TABLE tRequests (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    ChipNumber VARCHAR(16) NOT NULL,
    Date DATETIME NOT NULL,
    Type VARCHAR(2) NOT NULL,
    Reader VARCHAR(2) NOT NULL
);

-- the web site's operations: 1 order, 2 cancel, 3 +1, 4 -1, 5 exchange
CREATE TABLE tstatistiky (
    ID INT AUTO_INCREMENT PRIMARY KEY,
    Operace INT NOT NULL,
    Datum DATE NOT NULL,
    Cas TIME NOT NULL
);
