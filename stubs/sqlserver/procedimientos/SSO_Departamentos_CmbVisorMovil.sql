-- SSO_Departamentos_CmbVisorMovil(mac)
SELECT IdDepartamento, Departamento FROM Departamentos ORDER BY IdDepartamento
