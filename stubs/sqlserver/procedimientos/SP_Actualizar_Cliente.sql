-- SP_Actualizar_Cliente(idCliente, fecha, latitud, longitud, NULL, foto base64 or '', mac)
INSERT INTO ActualizacionesCliente (IdCliente, Fecha, Latitud, Longitud, Foto, Mac)
VALUES (?1, ?2, ?3, ?4, ?6, ?7)
