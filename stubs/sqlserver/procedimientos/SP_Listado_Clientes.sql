-- SP_Listado_Clientes
SELECT IdCliente, Cliente FROM Clientes ORDER BY IdCliente
