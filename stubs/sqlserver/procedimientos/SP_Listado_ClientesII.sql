-- SP_Listado_ClientesII
SELECT IdCliente, Cliente FROM Clientes ORDER BY IdCliente
