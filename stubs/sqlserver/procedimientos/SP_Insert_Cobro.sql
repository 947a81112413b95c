-- SP_Insert_Cobro(idCliente, fecha, monto, observación, latitud, longitud, mac)
INSERT INTO Cobros (IdCliente, Fecha, Monto, Observacion, Latitud, Longitud, Mac)
VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7)
