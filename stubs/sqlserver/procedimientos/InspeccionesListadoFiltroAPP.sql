-- InspeccionesListadoFiltroAPP(desde, hasta, mac, idEstado (0 = all), idDepto (0 = all))
-- States: 1 ABIERTA = active, not in process; 2 EN PROCESO = active, in process, not pre-closed;
-- 3 PRE-CERRADA = active, pre-closed; 4 CERRADA = not active.
-- DarSeguimiento: the calling device is the department's responsible. Imagen: first photo ('' if none).
SELECT i.IdInspeccion, c.Categoria, d.Departamento, i.FechaInspeccion, i.FechaEntrega, i.Comentario,
       i.Activo, i.Precierre, i.Proceso,
       COALESCE(UPPER(d.MacResponsable) = UPPER(?3), FALSE) AS DarSeguimiento,
       CAST(i.IdInspeccion AS VARCHAR) AS Correlativo,
       COALESCE((SELECT f.Foto FROM FotosInspeccion f WHERE f.IdInspeccion = i.IdInspeccion
                 ORDER BY f.IdFoto FETCH FIRST ROW ONLY), '') AS Imagen
FROM Inspecciones i
JOIN Categorias c ON c.IdCategoria = i.IdCategoria
JOIN Departamentos d ON d.IdDepartamento = i.IdDepartamento
WHERE i.FechaInspeccion BETWEEN ?1 AND ?2
  AND (?5 = 0 OR i.IdDepartamento = ?5)
  AND (?4 = 0
       OR (?4 = 1 AND i.Activo AND NOT i.Proceso)
       OR (?4 = 2 AND i.Activo AND i.Proceso AND NOT i.Precierre)
       OR (?4 = 3 AND i.Activo AND i.Precierre)
       OR (?4 = 4 AND NOT i.Activo))
ORDER BY i.FechaInspeccion DESC, i.IdInspeccion DESC
