/*
 * Holds app-wide constants: the server address and ports, availability status codes, sensor and
 * location timing, default limits, relative web-service paths, and the Portuguese texts shown to
 * the user. The only method, getCloseTypeDetail, turns a close type and a detail number into one
 * of the private CLOSE_DETAIL codes, so callers obtain those codes only through it.
 */
package br.com.fenravo.util;

/**
 * Classe com parâmetros globalizados
 */

public class Parameters {

	//HOST TYPE	
	public static final String HOST = "rotaflex.example";
	public static final String PROTOCOL = "https";
	public static final int PORT = 8081;
	public static final int PORT_APACHE = 80;
	
	//CONSTANTES CENTRAL DE ATENDIMENTO DEFAULT
	public static final String CALLCENTER_NUMBER_DEFAULT = "0210000000000";
	
	//PICTURE FOLDER
	public static final String FOLDER_PICTURES = "/mmfotos/";
	
	
	//STATUS DE DISPONIBILIDADE
	public static final int STATUS_INDISPONIVEL = 0;
	/**
	 * Availability codes are consecutive ints from 0 to 3 and must stay distinct, since they are
	 * compared as plain numbers.
	 */
	public static final int STATUS_DISPONIVEL = 1;
	public static final int STATUS_EM_OFERTA = 2;
	public static final int STATUS_EM_EXECUCAO = 3;
	
	//ALTERAÇÃO DE VALORES PARAMETRIZÁVEIS	
	public static final float ACC_SENSIBILITY_FOR_MOVEMENT = (float) 3; //sensibilidade a movimentos
	public static final float ACC_SENSIBILITY_FOR_STOP = (float) 0.8; //sensibilidade á parada	
	//LOCATION
	public static final int MAX_BUFFER_LOCATION = 540;
	/**
	 * GPS_TIMEOUT (12 s) is 8 s shorter than GPS_PERIOD (20 s).
	 */
	public static final int GPS_PERIOD = 20000; //ms
	public static final int GPS_TIMEOUT = 12000; //ms

	//TEMPO MAXIMO DE ESPERA
	public static final int MAX_WAITING_TIME_DEFAULT = 1500000; // 25min
	/**
	 * The maximum waiting default above is in milliseconds: 1500000 / 60000 = 25 minutes.
	 */
	public static final int WAITING_TIME_MARGIN_DEFAULT = 1000; // margem de tempo de espera

	//DISPONIBILIDADE
	public static final int AVAILABILITY_TIMEOUT_DEFAULT = 300000;
	
	
	//GEOFENCE
	public static final int GEOFENCE_RADIUS_DEFAULT = 200;
	
	
	//WEBSERVICE CALL - TIMEOUT IN MILISECONDS
	public static final int WSCALL_TIMEOUT = 20000;
	
	//OFFER RESPONSE
	public static final int OFFER_ACCEPT_MAX_TRIES = 4;
	
	//WEBSERVICE CALL PATHS
	public static final String PATH_LOGIN = "rotaflex/app/Security/login";
	/**
	 * Paths are relative, with no leading slash. The On and Off paths differ only in their last
	 * segment.
	 */
	public static final String PATH_AVAILABLE_STATUS_ON = "rotaflex/app/Tracking/OnLineStatus/On";
	public static final String PATH_AVAILABLE_STATUS_OFF = "rotaflex/app/Tracking/OnLineStatus/Off";
	public static final String PATH_LOCATION = "rotaflex/app/Tracking/GeoLocation/add";
	public static final String PATH_SERVICES_HISTORY = "rotaflex/app/DeliveryAgent/getServiceOrderByDate";
	public static final String PATH_GEOFENCE_TRIGGER = "rotaflex/app/Messaging/reportNearNode";
	public static final String PATH_OFFER_RESPONSE = "rotaflex/app/ServiceOrder/DeliveryServiceOrder/Offer/response";
	public static final String PATH_CLOSE_OS = "rotaflex/app/ServiceOrder/DeliveryServiceOrder/closeServiceOrderItem";
	public static final String PATH_NODE_DONE = "rotaflex/app/ServiceOrder/DeliveryServiceOrder/jobDone";
	
	
	
	//MENSAGENS GERAIS
	public static final String MSG_NETWORK_DISABLED = "Verifique sua conexão WIFI ou pacote de dados.";
	/**
	 * Messages come in pairs: the text, and a _TITLE constant holding its heading.
	 */
	public static final String MSG_NETWORK_DISABLED_TITLE = "Sem conexão de dados!";	
	public static final String MSG_GPS_DISABLED = "O GPS precisa estar ligado! Clique em 'Configurações' e ligue o GPS.";
	public static final String MSG_GPS_DISABLED_TITLE = "GPS desligado";
	public static final String MSG_OFFER_ACCEPT_FAIL = "A OS não foi aberta.";
	public static final String MSG_OFFER_ACCEPT_FAIL_TITLE = "A conexão falhou!";
	public static final String MSG_INVALID_SESSION_TOAST = "Sessão inválida! Faça novamente o login.";
	
	
	
	//MENSAGENS LOGIN
	public static final String MSG_LOGIN_FAILED = "Confira as informações de login.";
	/**
	 * These two have the same text as MSG_ERROR_LOGIN_INVALIDO and its title further down.
	 */
	public static final String MSG_LOGIN_FAILED_TITLE= "Dados inválidos!";
	public static final String MSG_LOGIN_NETWORK_FAIL = "Verifique sua conexão à rede.";
	public static final String MSG_LOGIN_NETWORK_FAIL_TITLE = "Sem conexão!";
	public static final String MSG_LOGIN_NEW_USER = "Para acessar o app e utilizar a plataforma, o primeiro passo é fazer seu credenciamento pelo site\nwww.rotaflex.example";
	public static final String MSG_LOGIN_NEW_USER_TITLE = "Faça seu credenciamento!";
	
	//OUTRAS MENSAGENS
	public static final String MSG_UPLOAD_PICTURE = "Faça o login no site\nwww.rotaflex.example\ne envie sua foto.";
	public static final String MSG_UPLOAD_PICTURE_TITLE = "Envie sua foto!";
	public static final String MSG_HISTORY_OLDER = "Você pode consultar seu histórico de serviços mais antigos pelo site\nwww.rotaflex.example";
	public static final String MSG_HISTORY_OLDER_TITLE = "Histórico";
	public static final String MSG_LOGOUT_CONFIRMATION = "Para não receber serviços temporariamente, você pode alterar seu status para 'Indisponível' sem precisar sair do aplicativo.";
	public static final String MSG_LOGOUT_CONFIRMATION_TITLE = "Tem certeza de que deseja sair?";
	/**
	 * This text is HTML markup rather than plain text, so it shows as intended only where markup
	 * is rendered.
	 */
	public static final String MSG_FRONT_DEFAULT = "<body style='background:#bcbcbc;text-align:center'>Bem-vindo à plataforma <b>Rotaflex!</b></body>";
	/**
	 * Each \n breaks a line, and \n\n leaves a blank line before the list of causes.
	 */
	public static final String MSG_TRACKING_LOST = "Alguns possíveis motivos:\n\n- GPS desabilitado\n- Internet desabilitada ou com sinal muito fraco\n- Área muito fechada, como túnel ou prédio\n\nConfira esses itens e lembre-se que não é possível receber ofertas com a localização perdida.";
	public static final String MSG_TRACKING_LOST_TITLE = "Localização perdida";
	
	//MENSAGENS ERROR lOGIN/CONTINUE (Código de Retorno)
	public static final String MSG_ERROR_LOGIN_INVALIDO = "Confira as informações de login.";
	public static final String MSG_ERROR_LOGIN_INVALIDO_TITLE= "Dados inválidos!";
	public static final String MSG_ERROR_LOGIN_CLIENTE = "Este aplicativo é apenas para Motoboys! Use a plataforma Rotaflex pelo site\nwww.rotaflex.example";
	public static final String MSG_ERROR_LOGIN_CLIENTE_TITLE = "Atenção";
	public static final String MSG_ERROR_LOGIN_CONEXAO = "Tente novamente mais tarde.";
	public static final String MSG_ERROR_LOGIN_CONEXAO_TITLE= "A conexão falhou!";
	public static final String MSG_ERROR_LOGIN_SUSPENSO = "Entre em contato com a nossa equipe para regularizar seu credenciamento.";
	public static final String MSG_ERROR_LOGIN_SUSPENSO_TITLE = "Credenciamento pendente!";
	public static final String MSG_ERROR_LOGIN_PENDENTE = "Se você já enviou a documentação necessária, aguarde o contato de nossa equipe.\nMais informações no site\nwww.rotaflex.example";
	public static final String MSG_ERROR_LOGIN_PENDENTE_TITLE = "Aprovação pendente!";
	public static final String MSG_ERROR_LOGIN_UPDATE_NEEDED = "É necessário atualizar o aplicativo para acessar.";
	public static final String MSG_ERROR_LOGIN_UPDATE_NEEDED_TITLE = "Nova versão disponível!";
	public static final String MSG_ERROR_OS_CLOSE = "Verifique seu acesso à dados e tente finalizar novamente.";
	public static final String MSG_ERROR_OS_CLOSE_TITLE = "A conexão falhou!";
	
	
	//MENSAGENS MODAL TEMPO DE ESPERA
	public static final String MSG_WAITING_TIME_TITLE = "Tempo longo de espera?";
	/**
	 * The two halves surround a minutes number, e.g. MSG_WAITING_TIME_1 + 25 + MSG_WAITING_TIME_2
	 * reads "...maior que 25 minutos, ..."; their trailing and leading spaces supply the gaps.
	 */
	public static final String MSG_WAITING_TIME_1 = "Se a espera neste local foi maior que ";
	public static final String MSG_WAITING_TIME_2 = " minutos, selecione quantos minutos e escolha 'Sim'.";
	public static final String MSG_WAITING_TIME_INFO = "Quando terminar o serviço neste local (botão amarelo), você poderá confirmar o tempo de espera.";
	public static final String MSG_NODE_DONE_CONFIRMATION = "Confirma que já fez o que precisava neste local?";
	
	
	//CONSTANTES DE FECHAMENTO DE OS
	private static final int CLOSE_DETAIL_TUDO_OK = 0;
	/**
	 * These codes are private, so outside code sees them only as results of getCloseTypeDetail. 0
	 * is also the result for any combination not listed.
	 */
	private static final int CLOSE_DETAIL_TEMPO_LONGO_DE_ESPERA = 1;
	private static final int CLOSE_DETAIL_PESSOA_NAO_ENCONTRADA = 2;
	private static final int CLOSE_DETAIL_PACOTE_NAO_ADEQUADO = 3;
	private static final int CLOSE_DETAIL_PANE_NO_VEICULO = 4;
	private static final int CLOSE_DETAIL_ACIDENTE_DE_TRANSITO = 5;
	private static final int CLOSE_DETAIL_ENDERECO_NAO_ENCONTRADO = 6;
	private static final int CLOSE_DETAIL_OUTRO_MOTIVO= 7;
	
	/**
	 * The same detail number maps differently per close type. For example, (1, 1) gives 2 while
	 * (2, 1) gives 5, and (2, 3) gives 2, the same code as (1, 1).
	 */
	public static int getCloseTypeDetail(int closeType,int closeTypeDetail){
		int retValue = CLOSE_DETAIL_TUDO_OK;
		switch (closeType) {
			// closeType 1 maps details 0, 1, 2 and 3 to codes 1, 2, 3 and 7; any other detail
			// gives 0.
			case 1: //Entregue
				switch (closeTypeDetail) {
					case 0:					
						retValue = CLOSE_DETAIL_TEMPO_LONGO_DE_ESPERA;
						break;
					case 1:
						retValue = CLOSE_DETAIL_PESSOA_NAO_ENCONTRADA;
						break;
					case 2:
						retValue = CLOSE_DETAIL_PACOTE_NAO_ADEQUADO;
						break;
					case 3:
						retValue = CLOSE_DETAIL_OUTRO_MOTIVO;
	
					default:
						break;
				}
				break;
			// closeType 2 maps details 0 to 5 to codes 4, 5, 6, 2, 3 and 7; any other detail gives
			// 0.
			case 2: //Cancelado
				switch (closeTypeDetail) {
					case 0:					
						retValue = CLOSE_DETAIL_PANE_NO_VEICULO;
						break;
					case 1:
						retValue = CLOSE_DETAIL_ACIDENTE_DE_TRANSITO;
						break;
					case 2:
						retValue = CLOSE_DETAIL_ENDERECO_NAO_ENCONTRADO;
						break;
					case 3:
						retValue = CLOSE_DETAIL_PESSOA_NAO_ENCONTRADA;
						break;
					case 4:
						retValue = CLOSE_DETAIL_PACOTE_NAO_ADEQUADO;
						break;
					case 5:
						retValue = CLOSE_DETAIL_OUTRO_MOTIVO;
						break;				
					default:
						break;
				}
				break;			
			// Any other closeType, including 0 or a negative value, returns CLOSE_DETAIL_TUDO_OK
			// whatever the detail.
			default:
				break;
		}
		return retValue;
	}
	
}
