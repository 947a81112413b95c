-- SP_Listado_Clientes_Fecha(fecha): the client of each update made that day.
SELECT c.Cliente
FROM ActualizacionesCliente a
JOIN Clientes c ON c.IdCliente = a.IdCliente
WHERE a.Fecha = ?1
ORDER BY a.IdActualizacion
