/*
 * Shows an email-and-password form whose login and register buttons both go through submit; the
 * two differ only in endpoint and messages. submit posts the credentials, locks both buttons and
 * shows a status in the form title until the answer arrives. A token in the answer's data is saved
 * with Session and the user is sent to the shell; otherwise the form is unlocked with an error
 * toast. Skip goes straight to the shell with no session.
 */
package cn.velsavio.airecorder;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录 / 注册（邮箱 + 密码），成功后保存会话回到主框架；也可以跳过，不登录先用。
 * 「我的」未登录时点头部打开这里（主框架还在），退出登录后也打开这里（主框架已关），
 * 所以回主框架时把已有的那个带到前面，没有就新开一个。
 */
public class LoginActivity extends AppCompatActivity {

    private EditText email, password;
    private TextView formTitle, btnLogin, btnRegister;
    private CharSequence titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        formTitle = findViewById(R.id.form_title);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        btnLogin = findViewById(R.id.btn_login);
        btnRegister = findViewById(R.id.btn_register);
        // The layout's own title is kept so setBusy(false, …) can put it back.
        titleText = formTitle.getText();

        btnLogin.setOnClickListener(v -> submit(false));
        btnRegister.setOnClickListener(v -> submit(true));
        findViewById(R.id.btn_skip).setOnClickListener(v -> goShell());
    }

    private void submit(boolean register) {
        String mail = email.getText().toString().trim();
        // The email is trimmed, but the password is sent exactly as typed.
        String pwd = password.getText().toString();
        if (mail.isEmpty() || pwd.isEmpty()) {
            Toast.makeText(this, "请输入邮箱和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("email", mail);
            json.put("password", pwd);
        } catch (JSONException ignored) {}
        setBusy(true, register ? "正在注册…" : "正在登录…");
        Api.post(this, register ? "/auth/register" : "/auth/login", json, new Api.Callback() {
            @Override public void onSuccess(JSONObject body) {
                JSONObject d = body.optJSONObject("data");
                // A missing data object or an empty token counts as a failure even though the
                // request itself succeeded.
                String token = d == null ? "" : d.optString("token", "");
                if (token.isEmpty()) {
                    setBusy(false, null);
                    Toast.makeText(LoginActivity.this, "登录失败：返回数据异常", Toast.LENGTH_LONG).show();
                    return;
                }
                // If the answer has no email, the address typed in is stored.
                Session.save(LoginActivity.this, token, d.optString("name", ""), d.optString("email", mail));
                Toast.makeText(LoginActivity.this, register ? "注册成功" : "登录成功", Toast.LENGTH_SHORT).show();
                // The busy state is left as it is because goShell finishes this activity.
                goShell();
            }

            @Override public void onError(String message) {
                setBusy(false, null);
                Toast.makeText(LoginActivity.this, (register ? "注册失败：" : "登录失败：") + message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setBusy(boolean busy, String title) {
        formTitle.setText(busy ? title : titleText);
        btnLogin.setEnabled(!busy);
        btnRegister.setEnabled(!busy);
    }

    private void goShell() {
        Intent it = new Intent(this, ShellActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing ShellActivity in the task is brought forward
        // and reused; otherwise a new one is created.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(it);
        finish();
    }
}
