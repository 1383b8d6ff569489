package com.dravodex.jamyqrnotify;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001d;
        public static int activity_bienvenida = 0x7f0b001c;

        private layout() {}
    }

    public static final class drawable {
        public static int logo_jamy = 0x7f070060;
        public static int pestana_activa = 0x7f07006e;
        public static int pestana_inactiva = 0x7f07006f;
        public static int franja_bien = 0x7f070057;
        public static int franja_mal = 0x7f070058;
        public static int ic_launcher = 0x7f07005f;

        private drawable() {}
    }

    public static final class raw {
        public static int campana = 0x7f0d0000;
        public static int campana2 = 0x7f0d0001;

        private raw() {}
    }

    public static final class xml {
        public static int reglas_respaldo = 0x7f110000;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_JamyQRNotify = 0x7f0f010a;

        private style() {}
    }

    public static final class id {
        public static int vfPestanas = 0x7f080129;
        public static int btnTabEquipos = 0x7f08006a;
        public static int btnTabConfig = 0x7f080068;
        public static int btnTabCorreo = 0x7f080069;
        public static int btnTabPagos = 0x7f08006b;
        public static int btnTabAcerca = 0x7f080067;

        public static int tvCuenta = 0x7f080112;
        public static int tvCodigo = 0x7f080110;
        public static int rgRol = 0x7f0800c6;
        public static int rbPadre = 0x7f0800c4;
        public static int rbHijo = 0x7f0800c3;
        public static int swRecibirServidor = 0x7f0800f0;
        public static int etExclusiones = 0x7f080089;
        public static int etExcluidos = 0x7f080088;
        public static int etTextoNoConfiable = 0x7f080096;
        public static int btnSincronizar = 0x7f080066;
        public static int btnPermisoNotif = 0x7f080059;
        public static int tvEstadoNotif = 0x7f080117;
        public static int btnPermisos = 0x7f08005b;
        public static int btnNotificaciones = 0x7f080055;
        public static int btnProbarCampana = 0x7f08005d;
        public static int btnBateria = 0x7f080045;
        public static int tvEstadoBateria = 0x7f080116;
        public static int swDigitos = 0x7f0800ec;
        public static int etPrueba = 0x7f080091;
        public static int btnProbar = 0x7f08005c;
        public static int tvResultadoPrueba = 0x7f08011d;
        public static int swDiagnostico = 0x7f0800eb;
        public static int btnLimpiar = 0x7f080053;
        public static int tvBitacora = 0x7f08010f;
        public static int swAvisarSms = 0x7f0800e9;
        public static int swSms = 0x7f0800f2;
        public static int swWhatsapp = 0x7f0800f4;
        public static int swWhatsappBusiness = 0x7f0800f5;
        public static int etCiudad = 0x7f08007e;
        public static int swSubirPagador = 0x7f0800f3;
        public static int etEtqPagador = 0x7f080087;
        public static int etEtqMonto = 0x7f080086;
        public static int btnGuardar = 0x7f08004d;
        public static int tvHijos = 0x7f08011a;
        public static int tvPaso = 0x7f08011c;
        public static int pbPaso = 0x7f0800bf;
        public static int tvTexto = 0x7f080121;
        public static int tvResumenFinal = 0x7f08011e;
        public static int btnAtras = 0x7f080043;
        public static int btnSiguiente = 0x7f080065;
        public static int btnCompartir = 0x7f080048;
        public static int btnDesasociar = 0x7f08004a;
        public static int tvActualizacion = 0x7f08010e;
        public static int btnBuscarActualizacion = 0x7f080046;
        public static int btnLimpiarPagos = 0x7f080054;
        public static int btnInstalarVoces = 0x7f080050;
        public static int spVoz = 0x7f0800e0;
        public static int tvDiagnosticoVoz = 0x7f080113;
        public static int btnArreglar = 0x7f080041;
        public static int swGeneral = 0x7f0800ed;
        public static int btnRestaurarReglas = 0x7f080064;
        public static int btnLeerPosicion = 0x7f080051;
        public static int etVolumen = 0x7f080098;
        public static int etVelocidad = 0x7f080097;
        public static int btnCompartirId = 0x7f080049;
        public static int tvEstadoAsoc = 0x7f080115;
        public static int btnProbarVoz = 0x7f080061;
        public static int swModoAviso = 0x7f0800ee;
        public static int spCantidad = 0x7f0800dc;
        public static int btnLeerUltimos = 0x7f080052;
        public static int spPosicion = 0x7f0800dd;
        public static int btnProbarSonido = 0x7f080060;
        public static int btnCodigoNuevo = 0x7f080047;
        public static int tvVersion = 0x7f080124;
        public static int swNotifBanco = 0x7f0800ef;
        public static int swSilencio = 0x7f0800f1;
        public static int etSilencioInicio = 0x7f080094;
        public static int etSilencioFin = 0x7f080093;
        public static int etGracia = 0x7f08008a;
        public static int etLicencia = 0x7f08008d;
        public static int btnInstalarLicencia = 0x7f08004f;
        public static int tvLicencia = 0x7f08011b;

        public static int etCorreoServidor = 0x7f080084;
        public static int etCorreoPuerto = 0x7f080082;
        public static int etCorreoIntervalo = 0x7f080081;
        public static int etCorreoUsuario = 0x7f080085;
        public static int etCorreoClave = 0x7f080080;
        public static int swCorreo = 0x7f0800ea;
        public static int btnProbarCorreo = 0x7f08005e;
        public static int tvCorreoEstado = 0x7f080111;
        public static int btnProbarExtractor = 0x7f08005f;
        public static int etCorreoRemitentes = 0x7f080083;

        public static int btnGuardarCorreo = 0x7f08004e;

        public static int btnRefrescarHijos = 0x7f080063;

        public static int btnAyudaCorreo = 0x7f080044;
        public static int franjaEstado = 0x7f08009d;
        public static int tvEstado = 0x7f080114;
        public static int tvFranja = 0x7f080119;
        public static int tvTitulo = 0x7f080122;
        public static int tvTituloPestana = 0x7f080123;

        public static int etNegocio = 0x7f08008f;
        public static int spSincronizacion = 0x7f0800de;
        public static int etIngresos = 0x7f08008c;

        public static int etPaquetes = 0x7f080090;
        public static int etCodigoOtro = 0x7f08007f;

        public static int etResponsable = 0x7f080092;
        public static int etTelefono = 0x7f080095;
        public static int etMaxEdad = 0x7f08008e;
        public static int btnPermisoBateria = 0x7f080058;
        public static int btnPermisoSms = 0x7f08005a;

        public static int btnAsociar = 0x7f080042;
        public static int btnDescargar = 0x7f08004b;
        public static int btnDiagnosticoVoz = 0x7f08004c;
        public static int btnPaso1 = 0x7f080056;
        public static int btnPaso2 = 0x7f080057;
        public static int btnRefrescar = 0x7f080062;
        public static int btnWhatsapp = 0x7f08006c;
        public static int etHijoQuitar = 0x7f08008b;
        public static int grupoDatos = 0x7f08009f;
        public static int grupoLicencia = 0x7f0800a0;
        public static int grupoPermisos = 0x7f0800a1;
        public static int grupoReglas = 0x7f0800a2;
        public static int grupoSilencio = 0x7f0800a3;
        public static int grupoSoloPrincipal = 0x7f0800a4;
        public static int grupoSonido = 0x7f0800a5;
        public static int spSonidoCampana = 0x7f0800df;
        public static int tvEstadoSms = 0x7f080118;
        public static int tvRol = 0x7f08011f;
        public static int tvSincronizacion = 0x7f080120;
        public static int tvPagos = 0x7f08012a;

        private id() {}
    }
}
