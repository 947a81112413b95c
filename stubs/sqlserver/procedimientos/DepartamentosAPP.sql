-- DepartamentosAPP(idSucursal (0 = all), 0, mac)
SELECT IdDepartamento, Departamento, IdSucursal, IdSede
FROM Departamentos
WHERE ?1 = 0 OR IdSucursal = ?1
ORDER BY IdDepartamento
