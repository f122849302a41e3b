package br.com.fenravo.app;

public final class R {

    public static final class array {
        public static final int finalizarOptions = 2131361792;
        public static final int finalizarOptionsAtention = 2131361793;
        public static final int finalizarOptionsNok = 2131361794;
    }

    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adUnitId = 2130771969;
        public static final int cameraBearing = 2130771971;
        public static final int cameraTargetLat = 2130771972;
        public static final int cameraTargetLng = 2130771973;
        public static final int cameraTilt = 2130771974;
        public static final int cameraZoom = 2130771975;
        public static final int mapType = 2130771970;
        public static final int uiCompass = 2130771976;
        public static final int uiRotateGestures = 2130771977;
        public static final int uiScrollGestures = 2130771978;
        public static final int uiTiltGestures = 2130771979;
        public static final int uiZoomControls = 2130771980;
        public static final int uiZoomGestures = 2130771981;
        public static final int useViewLifecycle = 2130771982;
        public static final int zOrderOnTop = 2130771983;
    }

    public static final class color {
        public static final int amarelo_claro = 2131034131;
        public static final int amarelo_escuro = 2131034132;
        public static final int cinza_claro = 2131034133;
        public static final int cinza_escuro = 2131034134;
        public static final int common_action_bar_splitter = 2131034121;
        public static final int common_signin_btn_dark_text_default = 2131034112;
        public static final int common_signin_btn_dark_text_disabled = 2131034114;
        public static final int common_signin_btn_dark_text_focused = 2131034115;
        public static final int common_signin_btn_dark_text_pressed = 2131034113;
        public static final int common_signin_btn_default_background = 2131034120;
        public static final int common_signin_btn_light_text_default = 2131034116;
        public static final int common_signin_btn_light_text_disabled = 2131034118;
        public static final int common_signin_btn_light_text_focused = 2131034119;
        public static final int common_signin_btn_light_text_pressed = 2131034117;
        public static final int common_signin_btn_text_dark = 2131034135;
        public static final int common_signin_btn_text_light = 2131034136;
        public static final int verde_1 = 2131034124;
        public static final int verde_1_transp = 2131034128;
        public static final int verde_2 = 2131034125;
        public static final int verde_3 = 2131034126;
        public static final int verde_limao = 2131034122;
        public static final int verde_limao_transp = 2131034127;
        public static final int verde_pdf = 2131034123;
        public static final int vermelho_claro = 2131034129;
        public static final int vermelho_escuro = 2131034130;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296256;
        public static final int activity_vertical_margin = 2131296257;
    }

    public static final class drawable {
        public static final int avatar = 2130837504;
        public static final int baceitar_selector = 2130837505;
        public static final int baviso_selector = 2130837506;
        public static final int bgbutton = 2130837507;
        public static final int bgdetalhes = 2130837508;
        public static final int bgexecution = 2130837509;
        public static final int bglogin = 2130837510;
        public static final int bgtimer = 2130837511;
        public static final int blogin_selector = 2130837512;
        public static final int blogout_selector = 2130837513;
        public static final int bnaocredenciado_selector = 2130837514;
        public static final int brecusar_selector = 2130837515;
        public static final int bred_selector = 2130837516;
        public static final int common_signin_btn_icon_dark = 2130837517;
        public static final int common_signin_btn_icon_disabled_dark = 2130837518;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837519;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837520;
        public static final int common_signin_btn_icon_disabled_light = 2130837521;
        public static final int common_signin_btn_icon_focus_dark = 2130837522;
        public static final int common_signin_btn_icon_focus_light = 2130837523;
        public static final int common_signin_btn_icon_light = 2130837524;
        public static final int common_signin_btn_icon_normal_dark = 2130837525;
        public static final int common_signin_btn_icon_normal_light = 2130837526;
        public static final int common_signin_btn_icon_pressed_dark = 2130837527;
        public static final int common_signin_btn_icon_pressed_light = 2130837528;
        public static final int common_signin_btn_text_dark = 2130837529;
        public static final int common_signin_btn_text_disabled_dark = 2130837530;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837531;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837532;
        public static final int common_signin_btn_text_disabled_light = 2130837533;
        public static final int common_signin_btn_text_focus_dark = 2130837534;
        public static final int common_signin_btn_text_focus_light = 2130837535;
        public static final int common_signin_btn_text_light = 2130837536;
        public static final int common_signin_btn_text_normal_dark = 2130837537;
        public static final int common_signin_btn_text_normal_light = 2130837538;
        public static final int common_signin_btn_text_pressed_dark = 2130837539;
        public static final int common_signin_btn_text_pressed_light = 2130837540;
        public static final int ic_launcher = 2130837541;
        public static final int ic_plusone_medium_off_client = 2130837542;
        public static final int ic_plusone_small_off_client = 2130837543;
        public static final int ic_plusone_standard_off_client = 2130837544;
        public static final int ic_plusone_tall_off_client = 2130837545;
        public static final int logo140w = 2130837546;
        public static final int logo200w = 2130837547;
        public static final int logoactionbar60h = 2130837548;
        public static final int logoalpha = 2130837549;
        public static final int logouticon30 = 2130837550;
        public static final int markerend = 2130837551;
        public static final int markerendup = 2130837552;
        public static final int markerstart = 2130837553;
        public static final int markerstop = 2130837554;
        public static final int node_done = 2130837555;
        public static final int node_done2 = 2130837556;
        public static final int number_0 = 2130837557;
        public static final int number_1 = 2130837558;
        public static final int number_2 = 2130837559;
        public static final int number_3 = 2130837560;
        public static final int number_4 = 2130837561;
        public static final int number_5 = 2130837562;
        public static final int number_6 = 2130837563;
        public static final int number_7 = 2130837564;
        public static final int number_8 = 2130837565;
        public static final int number_9 = 2130837566;
        public static final int road = 2130837567;
        public static final int tbdethide = 2130837568;
        public static final int tbdetshow = 2130837569;
        public static final int tboff = 2130837570;
        public static final int tbon = 2130837571;
        public static final int tituloab2 = 2130837572;
        public static final int toggle_map_selector = 2130837573;
        public static final int toggle_os_map_selector = 2130837574;
        public static final int toggle_selector = 2130837575;
        public static final int usergray = 2130837576;
    }

    public static final class id {
        public static final int actionBar = 2131099703;
        public static final int action_settings = 2131099782;
        public static final int antigos = 2131099780;
        public static final int bAceitar = 2131099763;
        public static final int bCancelar = 2131099702;
        public static final int bEntrar = 2131099737;
        public static final int bMapa = 2131099664;
        public static final int bNaoCredenciado = 2131099736;
        public static final int bNodeDone = 2131099660;
        public static final int bNodeDone2 = 2131099683;
        public static final int bNodeWaitingTime = 2131099659;
        public static final int bOS = 2131099663;
        public static final int bRecusar = 2131099762;
        public static final int bTrackingLost = 2131099712;
        public static final int callcenterExec = 2131099773;
        public static final int callcenterFront = 2131099774;
        public static final int callcenterLogin = 2131099781;
        public static final int checkBox1 = 2131099735;
        public static final int etMail = 2131099733;
        public static final int etSenha = 2131099734;
        public static final int execStop0 = 2131099686;
        public static final int execStop1 = 2131099687;
        public static final int execStop2 = 2131099688;
        public static final int execStop3 = 2131099689;
        public static final int execStop4 = 2131099690;
        public static final int execStop5 = 2131099691;
        public static final int execStop6 = 2131099692;
        public static final int execStop7 = 2131099693;
        public static final int execStop8 = 2131099694;
        public static final int historico = 2131099776;
        public static final int hojeAceitas = 2131099715;
        public static final int hojeRecusadas = 2131099718;
        public static final int hojeTimeout = 2131099720;
        public static final int hybrid = 2131099652;
        public static final int ibLogout = 2131099656;
        public static final int ibMeses = 2131099727;
        public static final int imageView1 = 2131099716;
        public static final int ivEndPoint = 2131099696;
        public static final int ivIcon = 2131099653;
        public static final int ivLogo = 2131099732;
        public static final int ivNodeDone = 2131099685;
        public static final int ivRoad = 2131099756;
        public static final int ivStartPoint = 2131099677;
        public static final int ivStop1 = 2131099744;
        public static final int ivStop2 = 2131099745;
        public static final int ivStop3 = 2131099746;
        public static final int ivStop4 = 2131099748;
        public static final int ivStop5 = 2131099749;
        public static final int ivStop6 = 2131099750;
        public static final int ivStop7 = 2131099752;
        public static final int ivStop8 = 2131099753;
        public static final int ivStopPoint = 2131099697;
        public static final int ivTitulo = 2131099654;
        public static final int ivUserPicture = 2131099705;
        public static final int labelHoje = 2131099713;
        public static final int layoutBotoes = 2131099761;
        public static final int layoutBottomButtons = 2131099666;
        public static final int layoutHoje = 2131099711;
        public static final int layoutHojeAceitas = 2131099714;
        public static final int layoutHojeBack = 2131099723;
        public static final int layoutHojeRecusadas = 2131099717;
        public static final int layoutHojeTimeout = 2131099719;
        public static final int layoutInferior = 2131099740;
        public static final int layoutMenuExecution = 2131099662;
        public static final int layoutNodeDone = 2131099772;
        public static final int layoutNodeDoneOrigem = 2131099684;
        public static final int layoutOrigem = 2131099676;
        public static final int layoutSection = 2131099767;
        public static final int layoutSuperior = 2131099741;
        public static final int layoutTotal = 2131099728;
        public static final int linearLayout1 = 2131099678;
        public static final int linearLayout1emeio = 2131099742;
        public static final int linearLayout2 = 2131099755;
        public static final int linearLayout3 = 2131099695;
        public static final int ll1 = 2131099704;
        public static final int ll1b = 2131099706;
        public static final int ll2 = 2131099709;
        public static final int logout = 2131099777;
        public static final int map = 2131099657;
        public static final int mesAnterior = 2131099779;
        public static final int mesAtual = 2131099778;
        public static final int none = 2131099648;
        public static final int normal = 2131099649;
        public static final int ofertasHoje = 2131099775;
        public static final int satellite = 2131099650;
        public static final int scrollView1 = 2131099739;
        public static final int shadow = 2131099661;
        public static final int stopLinha1 = 2131099743;
        public static final int stopLinha2 = 2131099747;
        public static final int stopLinha3 = 2131099751;
        public static final int svDetalhes = 2131099665;
        public static final int tBackSymbol = 2131099724;
        public static final int tBottomMessage = 2131099658;
        public static final int tBundle = 2131099671;
        public static final int tCliente = 2131099669;
        public static final int tCronometro = 2131099675;
        public static final int tData = 2131099764;
        public static final int tDistancia = 2131099672;
        public static final int tHora = 2131099765;
        public static final int tIdaVolta = 2131099757;
        public static final int tLabelBundle = 2131099670;
        public static final int tLabelCliente = 2131099667;
        public static final int tLabelDistancia = 2131099668;
        public static final int tLabelHoje = 2131099725;
        public static final int tLabelOrigem = 2131099679;
        public static final int tLabelPara = 2131099698;
        public static final int tLabelStop = 2131099768;
        public static final int tLabelTimer = 2131099758;
        public static final int tLabelTotal = 2131099729;
        public static final int tLabelValor = 2131099673;
        public static final int tMes = 2131099726;
        public static final int tMovimento = 2131099760;
        public static final int tNomeCompleto = 2131099707;
        public static final int tNrStop = 2131099754;
        public static final int tNrTotal = 2131099730;
        public static final int tOSMes = 2131099708;
        public static final int tOrigem = 2131099680;
        public static final int tOrigemObs = 2131099682;
        public static final int tOrigemPerson = 2131099681;
        public static final int tPara = 2131099699;
        public static final int tParaObs = 2131099701;
        public static final int tParaPerson = 2131099700;
        public static final int tStatus = 2131099766;
        public static final int tStop = 2131099769;
        public static final int tStopObs = 2131099771;
        public static final int tStopPerson = 2131099770;
        public static final int tTimer = 2131099759;
        public static final int tTituloNovaOS = 2131099738;
        public static final int tValor = 2131099674;
        public static final int tValorTotal = 2131099731;
        public static final int tbStatus = 2131099710;
        public static final int terrain = 2131099651;
        public static final int topbarHoje = 2131099722;
        public static final int viewLinha = 2131099655;
        public static final int webView1 = 2131099721;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131230720;
    }

    public static final class layout {
        public static final int action_bar_custom = 2130903040;
        public static final int activity_execution = 2130903041;
        public static final int activity_front = 2130903042;
        public static final int activity_history = 2130903043;
        public static final int activity_login = 2130903044;
        public static final int activity_offer = 2130903045;
        public static final int activity_today = 2130903046;
        public static final int row_history = 2130903047;
        public static final int row_today_offer = 2130903048;
        public static final int section_stop_execution = 2130903049;
    }

    public static final class menu {
        public static final int execution = 2131492864;
        public static final int front = 2131492865;
        public static final int history = 2131492866;
        public static final int login = 2131492867;
        public static final int offer = 2131492868;
        public static final int today = 2131492869;
    }

    public static final class raw {
        public static final int offeralert = 2130968576;
    }

    public static final class string {
        public static final int aceitar = 2131165219;
        public static final int action_settings = 2131165211;
        public static final int app_name = 2131165210;
        public static final int auth_client_needs_enabling_title = 2131165205;
        public static final int auth_client_needs_installation_title = 2131165206;
        public static final int auth_client_needs_update_title = 2131165207;
        public static final int auth_client_play_services_err_notification_msg = 2131165208;
        public static final int auth_client_requested_by_msg = 2131165209;
        public static final int auth_client_using_bad_version_title = 2131165204;
        public static final int backSymbol = 2131165233;
        public static final int botaoCancelar = 2131165231;
        public static final int botaoConfirmar = 2131165232;
        public static final int botaoFinalizar = 2131165230;
        public static final int botaoInformarEspera = 2131165234;
        public static final int botaoSemEspera = 2131165235;
        public static final int botaoTrackingLost = 2131165213;
        public static final int cancelar = 2131165224;
        public static final int common_google_play_services_enable_button = 2131165190;
        public static final int common_google_play_services_enable_text = 2131165189;
        public static final int common_google_play_services_enable_title = 2131165188;
        public static final int common_google_play_services_install_button = 2131165187;
        public static final int common_google_play_services_install_text_phone = 2131165185;
        public static final int common_google_play_services_install_text_tablet = 2131165186;
        public static final int common_google_play_services_install_title = 2131165184;
        public static final int common_google_play_services_invalid_account_text = 2131165196;
        public static final int common_google_play_services_invalid_account_title = 2131165195;
        public static final int common_google_play_services_network_error_text = 2131165194;
        public static final int common_google_play_services_network_error_title = 2131165193;
        public static final int common_google_play_services_unknown_issue = 2131165197;
        public static final int common_google_play_services_unsupported_date_text = 2131165200;
        public static final int common_google_play_services_unsupported_text = 2131165199;
        public static final int common_google_play_services_unsupported_title = 2131165198;
        public static final int common_google_play_services_update_button = 2131165201;
        public static final int common_google_play_services_update_text = 2131165192;
        public static final int common_google_play_services_update_title = 2131165191;
        public static final int common_signin_button_text = 2131165202;
        public static final int common_signin_button_text_long = 2131165203;
        public static final int detalhes = 2131165223;
        public static final int finalizar = 2131165225;
        public static final int finalizarDialog2Select = 2131165228;
        public static final int finalizarDialogTitle = 2131165227;
        public static final int finalizarHint = 2131165229;
        public static final int hello_world = 2131165246;
        public static final int localOK = 2131165226;
        public static final int mapa = 2131165222;
        public static final int nova_os = 2131165215;
        public static final int optionCallCenter = 2131165237;
        public static final int optionHelp = 2131165240;
        public static final int optionHistorico = 2131165239;
        public static final int optionLogout = 2131165241;
        public static final int optionMesAnterior = 2131165243;
        public static final int optionMesAtual = 2131165242;
        public static final int optionMesesAntigos = 2131165244;
        public static final int optionOfertasHoje = 2131165238;
        public static final int os_andamento = 2131165221;
        public static final int recusar = 2131165218;
        public static final int tempoLongoEspera = 2131165236;
        public static final int tempo_restante = 2131165217;
        public static final int title_activity_execution = 2131165220;
        public static final int title_activity_front = 2131165212;
        public static final int title_activity_history = 2131165247;
        public static final int title_activity_offer = 2131165214;
        public static final int title_activity_today = 2131165245;
        public static final int valor = 2131165216;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131427328;
        public static final int AppTheme = 2131427329;
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adUnitId = 1;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adUnitId};
        public static final int[] MapAttrs = {R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop};
    }
}
