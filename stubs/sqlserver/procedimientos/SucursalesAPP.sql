-- SucursalesAPP(mac)
SELECT IdSucursal, Sucursal FROM Sucursales ORDER BY IdSucursal
