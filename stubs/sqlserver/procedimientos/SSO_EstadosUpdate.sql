-- SSO_EstadosUpdate(idInspeccion, mac, comentario, idEstado): 1 procesar sets Proceso, 2 pre-cierre sets
-- Precierre, 3 cierre clears Activo, 4 reversar clears Precierre. Records the change; returns the new
-- record's id for 2 (the pre-cierre photos' correlativo), else -1.
UPDATE Inspecciones SET
    Proceso = CASE WHEN ?4 = 1 THEN TRUE ELSE Proceso END,
    Precierre = CASE WHEN ?4 = 2 THEN TRUE WHEN ?4 = 4 THEN FALSE ELSE Precierre END,
    Activo = CASE WHEN ?4 = 3 THEN FALSE ELSE Activo END
WHERE IdInspeccion = ?1;

SELECT CASE WHEN Accion = 2 THEN IdRegistro ELSE -1 END AS Correlativo
FROM FINAL TABLE (
    INSERT INTO RegistrosEstado (IdInspeccion, Accion, Comentario, Mac) VALUES (?1, ?4, ?3, ?2)
)
