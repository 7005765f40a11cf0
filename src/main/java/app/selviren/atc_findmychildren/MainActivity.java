package app.selviren.atc_findmychildren;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class MainActivity extends AppCompatActivity {
    EditText enlistDate, birthDate, trainName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        enlistDate = (EditText) findViewById(R.id.enlistDate);
        birthDate = (EditText) findViewById(R.id.birthDate);
        trainName = (EditText) findViewById(R.id.trainName);
    }

    // 입대일(yyyymmdd), 생년월일, 이름으로 훈련병을 조회한다
    public void searchTrainee(View v) {
        Intent i = new Intent(this, SearchResult.class);
        i.putExtra("spn_value", enlistDate.getText().toString());
        i.putExtra("birth_value", birthDate.getText().toString());
        i.putExtra("name_value", trainName.getText().toString());
        startActivity(i);
    }

    public void openDiv(View v) {
        startActivity(new Intent(this, SearchDiv.class));
    }

    public void openTroop(View v) {
        startActivity(new Intent(this, TroopSearch.class));
    }

    public void openSketch(View v) {
        startActivity(new Intent(this, SolidSketch.class));
    }
}
