-- CategoriasAPP(mac)
SELECT IdCategoria, Categoria FROM Categorias ORDER BY IdCategoria
