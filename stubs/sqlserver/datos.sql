-- Sample data of the SQL Server stand-in. 02:00:00:00:00:00 is the MAC the app reports on machines without wlan0.
INSERT INTO Sucursales (IdSucursal, Sucursal) VALUES
    (1, 'Sucursal Central'),
    (2, 'Sucursal Norte'),
    (3, 'Sucursal Sur');

INSERT INTO Departamentos (IdDepartamento, Departamento, IdSucursal, IdSede, MacResponsable) VALUES
    (1, 'Producción', 1, 1, '02:00:00:00:00:00'),
    (2, 'Bodega', 1, 1, 'AA:BB:CC:DD:EE:01'),
    (3, 'Mantenimiento', 2, 2, '02:00:00:00:00:00'),
    (4, 'Administración', 2, 2, 'AA:BB:CC:DD:EE:02'),
    (5, 'Ventas', 3, 3, 'AA:BB:CC:DD:EE:01');

INSERT INTO Categorias (IdCategoria, Categoria) VALUES
    (1, 'Seguridad'),
    (2, 'Orden y Limpieza'),
    (3, 'Equipo de Protección'),
    (4, 'Instalaciones Eléctricas');

INSERT INTO Estados (IdEstado, Estado) VALUES
    (1, 'ABIERTA'),
    (2, 'EN PROCESO'),
    (3, 'PRE-CERRADA'),
    (4, 'CERRADA');

INSERT INTO Usuarios (Usuario, Contrasena, EsAdmin, EsSemiAdmin) VALUES
    ('admin', 'admin123', TRUE, FALSE),
    ('supervisor', 'super123', FALSE, TRUE),
    ('inspector', 'insp123', FALSE, FALSE);

INSERT INTO DispositivosAutorizados (Mac, Descripcion) VALUES
    ('02:00:00:00:00:00', 'Dispositivo de desarrollo'),
    ('AA:BB:CC:DD:EE:01', 'Tableta de bodega'),
    ('AA:BB:CC:DD:EE:02', 'Teléfono de administración');

INSERT INTO Clientes (IdCliente, Cliente) VALUES
    (1, 'Ferretería El Martillo'),
    (2, 'Supermercado La Colonia'),
    (3, 'Farmacia San Rafael'),
    (4, 'Distribuidora Morazán');

-- Two sample inspections in January 2024, each with one small photo (8x8 JPEG):
-- 1 ABIERTA in Producción (followed by 02:00:00:00:00:00), 2 EN PROCESO in Bodega (not followed by it).
INSERT INTO Inspecciones (IdCategoria, IdDepartamento, IdSede, FechaInspeccion, Comentario, FechaEntrega, Personal, Mac, Proceso) VALUES
    (1, 1, 1, DATE '2024-01-15', 'Extintor vencido en la línea 2', DATE '2024-01-22', 'Juan Pérez', '02:00:00:00:00:00', FALSE),
    (2, 2, 1, DATE '2024-01-20', 'Pasillo obstruido con tarimas', DATE '2024-01-25', 'María López', 'AA:BB:CC:DD:EE:01', TRUE);

INSERT INTO FotosInspeccion (IdInspeccion, Foto) VALUES
    (1, '/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjL/wAARCAAIAAgDASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwDufuf7O3/gO3H/AHzjGz/Zxs/g8v8A0Yoor3DxD//Z'),
    (2, '/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjL/wAARCAAIAAgDASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwDtvuf7G3/gO3H/AHzjGz/Zx5f8Hl/6KUUVwn0x/9k=');

INSERT INTO RegistrosEstado (IdInspeccion, Accion, Comentario, Mac) VALUES
    (2, 1, 'supervisor', 'AA:BB:CC:DD:EE:01');
