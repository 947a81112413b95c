-- SSO_InspeccionesPreInsert(idInspeccion, NULL, foto base64, correlativo)
INSERT INTO FotosPrecierre (IdInspeccion, Correlativo, Foto) VALUES (?1, ?4, ?3)
