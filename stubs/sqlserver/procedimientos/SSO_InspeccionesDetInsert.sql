-- SSO_InspeccionesDetInsert(idInspeccion, NULL, foto base64)
INSERT INTO FotosInspeccion (IdInspeccion, Foto) VALUES (?1, ?3)
