-- LoginAPP(usuario, contraseña, mac): one row for a valid user (user name ignores case), none otherwise.
SELECT EsAdmin, EsSemiAdmin
FROM Usuarios
WHERE UPPER(Usuario) = UPPER(?1) AND Contrasena = ?2
