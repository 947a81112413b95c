-- SP_Listado_Cobros(fecha): client and 'L. ' + amount with 2 decimals, for each cobro that day.
SELECT c.Cliente, 'L. ' || CAST(b.Monto AS VARCHAR) AS Monto
FROM Cobros b
JOIN Clientes c ON c.IdCliente = b.IdCliente
WHERE b.Fecha = ?1
ORDER BY b.IdCobro
