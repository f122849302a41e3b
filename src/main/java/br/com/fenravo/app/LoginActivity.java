/*
 * Signs a user in: loads saved credentials from the default SharedPreferences, checks
 * connectivity, email format and Google Play Services, then runs LoginTask to post the credentials
 * and app version code to the login web service. LoginTask's onPostExecute reads the status,
 * header and body, and on success writes session data, current order status and
 * remembered-password choice through the shared editor before opening FrontActivity. Other
 * statuses map to alert dialogs, including an update prompt that opens the store. init must run
 * before the preferences are read, because it sets the context they use.
 */
package br.com.fenravo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.fenravo.util.Parameters;
import br.com.fenravo.util.WSHandler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private EditText etMail; // EditText para email de usuário
	private EditText etSenha; // EditText para Senha
	private CheckBox cbSenha; // CheckBox para armazenar senha
	private ProgressDialog pDialog; // ProgressDialog exibido durante o login
	/**
	 * Set to this activity in init; used for preferences, dialogs and toasts, including from
	 * LoginTask callbacks.
	 */
	private Context context;
	private SharedPreferences pref; // SharedPreferences para guardar dados de sessão de Usuário
	/**
	 * Single editor shared by onCreate and LoginTask; every write path ends with commit so values
	 * persist before the next screen reads them.
	 */
	private SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		//inicializa as views
		init();
		
		//checa o tamanho de tela e substitui a imagem pela menor caso seja small
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
              ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
              ivLogo.setImageResource(R.drawable.logo140w);
        }
		
		//instancia SharedPreference para armazenar e acessar sessão do app
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		editor = pref.edit();
		
		//Carrega email do usuário salvo anteriormente nas Shared Preferences
		etMail.setText(pref.getString("email", ""));
		//Carrega senha do usuário salva anteriormente (caso tenha sido salva)
		etSenha.setText(pref.getBoolean("senhaLembrete", false) ? pref.getString("senha", "") : "");
		//dá check na caixa da senha caso o usuário a tenha salva anteriormente
		cbSenha.setChecked((pref.getBoolean("senhaLembrete", false)));
		
		Button bLogin = (Button)findViewById(R.id.bEntrar);
		bLogin.setOnClickListener(new View.OnClickListener() {
		  
			@Override
			public void onClick(View v) {
				
				//Checa conectividade
				if(isOnline())
				{
					//Chama login task caso:
					//- Dados de login sejam Email e Senha,
					//- Dados de instalação Google Play Services estejam disponíveis.
					
					// checa se a string email segue o pattern de email
					if(Patterns.EMAIL_ADDRESS.matcher(etMail.getText().toString()).matches())
					{
						//se sim, checa se a instalação é compatível
						if(checkGooglePlayServices())
							//se sim, executa logar
							new LoginTask().execute();
					}
					else
						//sinaliza usuário de dados inválidos
						showAlertDialog("Dados inválidos!", "Confira as informações de login.");
				}
				else
					// sinaliza usuário de falta de conexão
					showAlertDialog("Sem conexão!", "Verifique sua conexão à rede.");
			}
		});
		
		Button bNCredenciado = (Button)findViewById(R.id.bNaoCredenciado);
		bNCredenciado.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showNewUserDialog("Faça seu credenciamento!", "Para acessar o app e utilizar a plataforma, "
						+ "o primeiro passo é fazer seu credenciamento pelo site\n"
						+ "www.entregas.example");
			}
		});
	}
	
	/**
	 * Must run before the preferences are fetched in onCreate, since getDefaultSharedPreferences
	 * is given this context field.
	 */
	private void init(){
		context = this;
		etMail = (EditText) findViewById(R.id.etMail);
		etSenha = (EditText) findViewById(R.id.etSenha);
		cbSenha = (CheckBox) findViewById(R.id.checkBox1);
	}

	/*
	 * Método para montar AlertDialog quando é necessário sinalizar usuário de algo
	 */
	private void showAlertDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		
		builder.setMessage(message)
			   .setTitle(title)
	       	   .setPositiveButton("Ok", null);	
		
		AlertDialog aDialog = builder.create();
		aDialog.show();		
	}
	
	/*
	 * Método para montar AlertDialog com duas opções
	 */
	private void showUpdateDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		
		builder.setMessage(message)
			   .setTitle(title)
	       	   .setPositiveButton("Cancelar", null)
	       	   .setNegativeButton("Atualizar", new DialogInterface.OnClickListener() {

	       	   	   @Override
	       	   	   public void onClick(DialogInterface dialog, int which) {
	       	   	   	   try{
	       	   	   		   // Tries the store app's scheme first; if no activity can handle it, the
	       	   	   		   // catch falls back to the web listing.
	       	   	   		   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=br.com.fenravo.app")));
	       	   	   	   } catch (ActivityNotFoundException e){
	       	   	   		   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=br.com.fenravo.app")));
	       	   	   	   }
	       	   	   }
			   });
		
		AlertDialog aDialog = builder.create();
		aDialog.show();		
	}
	
	/*
	 * Método para montar AlertDialog com duas opções
	 */
	private void showNewUserDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		
		builder.setMessage(message)
			   .setTitle(title)
	       	   .setPositiveButton("Cancelar", null)
	       	   .setNegativeButton("Credenciar", new DialogInterface.OnClickListener() {

	       	   	   @Override
	       	   	   public void onClick(DialogInterface dialog, int which) {
	       	   		   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://entregas.example/cadastro")));
	       	   	   }
			   });
		
		AlertDialog aDialog = builder.create();
		aDialog.show();		
	}

	/*
	 * Método para checar conectividade da Aplicação
	 * 
	 * Importante lembrar de inserir em Manifest:
	 * <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
	 */
    public boolean isOnline() {
        ConnectivityManager cm =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
    	super.onResume();
        // The result is ignored; this only shows the resolution or incompatibility dialog each
        // time the activity returns to the foreground.
        checkGooglePlayServices();
    }
    
	/*
	 * Método para checar compatibilidade da instalação em Google Services
	 */
	private boolean checkGooglePlayServices(){	
		
		//use isGooglePlayServicesAvailable to verify that the device supports Google Play services
		int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		
		if(statusCode != ConnectionResult.SUCCESS)
		{
			//if the user is able to resolve the error, show the dialog provided by Google Play services
			if (GooglePlayServicesUtil.isUserRecoverableError(statusCode))
			{         
				// The status code is reused as the request code for the resolution dialog.
				Dialog dlg = GooglePlayServicesUtil.getErrorDialog(statusCode, this, statusCode);
				dlg.show();
			}
			else{// dialog box for not supported devices
				showAlertDialog("Aparelho não compatível!", "Acesse a Google Play Store para instalar ou atualizar o Google Play Services.");			
			}
			return false;
		}
		else
		{
			//Google Play Services disponível.
			return true;
		}
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.callcenterLogin:
			// Places the call directly with ACTION_CALL, using the stored call-center number or
			// the built-in default when none is saved.
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pref.getString("callCenterNumber", "0000000000000"))));
			return true;
		default:
		    // Invoke the superclass to handle it.
		    return super.onOptionsItemSelected(item);
		    }
	}
 
/*
 * Operações em segundo plano utilizadas para tarefas através de HTTP
 */
	private class LoginTask extends AsyncTask<String, Void, String[]> {

		@Override
	    protected void onPreExecute(){
			// Clears the invalid-session flag and commits it before the request starts, so the new
			// login begins with a valid session state.
			editor.putBoolean("invalidSession", false);
			editor.commit();		
			pDialog = ProgressDialog.show(context, "Aguarde", "Carregando...");
		}
 
		@Override
		protected String[] doInBackground(String... args) {
			
			// Stays null when building the JSON request throws, so no web service call is made in
			// that case.
			String[] response = null;
		
			try {
				JSONObject jobj = new JSONObject();
				
				JSONObject user = new JSONObject();
				user.put("email", etMail.getText().toString());
				user.put("password", etSenha.getText().toString());
				jobj.put("user", user);
				jobj.put("requester", "mobile");
				// Stays 0 if the package lookup fails; the server's 403 answer is what triggers
				// the mandatory update dialog.
				int versionCode = 0;
				try {
					versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				jobj.put("versionCode", versionCode);
				
				response = WSHandler.callWebService("fenravo/app/Security/login", jobj);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
	    protected void onPostExecute(String[] result) {
			
				// A non-numeric status leaves 0, which matches none of the listed codes and falls
				// to the final branch that parses the body for an error message.
				int resultStatus = 0;
				try {
					resultStatus = Integer.parseInt(result[0]);
				} catch(NumberFormatException ne) {}
				String resultHeader = result[1];
				String resultBody = result[2];
				
				String userType = "";
				String nomeCompleto = "";
				int deliveryAgent_id = 0;
				String fenravoIdle = "";
				String photoFileName = "";

				if(resultStatus == 200){				
					JSONObject jObject = null;
					try {
						// Takes the second space-separated token of the header, e.g. "A B" gives
						// "B". If the header has no space, the exception is caught before jObject
						// is assigned, so the login is reported as a failed connection.
						fenravoIdle = resultHeader.split(" ")[1];
						jObject = new JSONObject(resultBody);
						nomeCompleto = jObject.getString("userName");
						userType = jObject.getString("userType");
						deliveryAgent_id = jObject.getInt("userType_id");
						photoFileName = jObject.getString("fileName");
					} catch (JSONException | ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					//resposta sem sessão ou que não é JSON: falha de conexão, como nos demais erros do servidor
					if(jObject == null){
						showAlertDialog("A conexão falhou!", "Tente novamente mais tarde.");
						pDialog.dismiss();
						return;
					}
					//avisa o usuário caso haja nova versão do aplicativo
					try {
						String warning = jObject.getString("Warning");
						if("There is a new version of your app.".equals(warning)){
							Toast.makeText(context, "Uma nova versão do aplicativo está disponível. Faça a atualização!", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Whether the response carries a current service order decides the stored
					// status: present means busy with that order, absent lands in the catch and
					// stores unavailable.
					try {
						//obtém a OS em andamento a partir da resposta do login
						JSONObject currentOS = jObject.getJSONObject("currentServiceOrderItem");					
						
						//guarda status do aplicativo (ocupado) como 3
						editor.putInt("status", Parameters.STATUS_EM_EXECUCAO);
						//guarda oferta (oferta já aceita - id 0) com o valor extraído da OS atual
						editor.putString("offer", "{\"id\":0,\"timeToResponse\":0,\"valueForDeliveryAgent\":"+ currentOS.getDouble("valueForDeliveryAgent") +"}");
						//armazena a OS atual em SharedPref
						editor.putString("serviceOrderItem", currentOS.toString());
						//persiste alterações
						editor.commit();
						
						
					} catch (JSONException e) {
						editor.putInt("status", Parameters.STATUS_INDISPONIVEL); //sem OS em andamento, guarda status do aplicativo como 0
						editor.commit(); //persiste alterações
						e.printStackTrace(); //informa qual erro ocorre na exceção
					}					
					
					// Only this user type gets session data stored and moves on; the status and
					// order written above are committed for any user type.
					if(userType.equals("Motoboy")){
						//limpa as ofertas do dia caso outro usuário tenha logado
						if(pref.getInt("deliveryAgent_id", 0) != deliveryAgent_id){
							editor.putString("todayOffers", new JSONArray().toString());
							editor.commit();
						}
						editor.putString("fenravoIdle", fenravoIdle);
						editor.putString("email", etMail.getText().toString());
						editor.putString("nome", nomeCompleto);
						editor.putInt("deliveryAgent_id", deliveryAgent_id);
						editor.putString("photoFileName", photoFileName);
						//a senha só fica guardada quando o usuário pede
						if(cbSenha.isChecked() == true)
						{
							editor.putBoolean("senhaLembrete", true);
							editor.putString("senha", etSenha.getText().toString());
						}
						else
						{
							editor.putBoolean("senhaLembrete", false);
							editor.remove("senha");
							// Also clears the visible field so the password is not left on screen
							// when the user comes back to this activity.
							etSenha.setText("");
						}
						editor.commit();
						// This activity is not finished, so pressing back from FrontActivity
						// returns to the login screen.
						Intent i = new Intent(LoginActivity.this, FrontActivity.class);
						startActivity(i);
						
					}
					else
					{
						showAlertDialog("Atenção", "Este aplicativo é apenas para Motoboys! Use a plataforma Fenravo pelo site\n"
						+ "www.entregas.example");
					}
				}			
				else if (resultStatus == 403)
				{
					// 403 means the server refuses this version code, so the user is offered only
					// the store update.
					showUpdateDialog("Nova versão disponível!", "É necessário atualizar o aplicativo para acessar.");
				}			
				else if (resultStatus == 404 || resultStatus == 504){
					showAlertDialog("A conexão falhou!", "Tente novamente mais tarde.");
				}
				else{
					// For any other status, the body's errorMessage chooses the alert; a body that
					// is not JSON or lacks that key is reported as a failed connection.
					try {
							JSONObject jObject = new JSONObject(resultBody);
							String errorMessage = jObject.getString("errorMessage");
							if("User suspended".equals(errorMessage))
							{
								showAlertDialog("Credenciamento pendente!", "Entre em contato com a nossa equipe para regularizar seu credenciamento.");
							}
							else if("User authorization pending".equals(errorMessage))
							{
								showAlertDialog("Aprovação pendente!", "Se você já enviou a documentação necessária, aguarde o contato de nossa equipe.\n"
										+ "Mais informações no site\n"
										+ "www.entregas.example");
							} else {
								showAlertDialog("Dados inválidos!", "Confira as informações de login.");
							}					
					} catch (JSONException e) {
						showAlertDialog("A conexão falhou!", "Tente novamente mais tarde.");
						e.printStackTrace();
					}
				}
				// Reached by every branch except the early return above, which dismisses the
				// dialog itself before returning.
				pDialog.dismiss();
		}
	}
}
