-- SSO_InspeccionesInsert(idCategoria, idDepto, fecha, comentario, fechaEntrega, personal, mac, idSede):
-- the new inspection is ABIERTA (active); returns its IdInspeccion.
SELECT IdInspeccion FROM FINAL TABLE (
    INSERT INTO Inspecciones (IdCategoria, IdDepartamento, FechaInspeccion, Comentario, FechaEntrega, Personal, Mac, IdSede)
    VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8)
)
