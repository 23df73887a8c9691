/*
 * Home screen: onCreate inflates the layout and wires six buttons, and each button starts one
 * screen through an explicit Intent. The screens are the calculator, new ride, new repair,
 * history, help and about. The intents carry no extras, and no result is requested from any of the
 * started screens.
 */
package ru.midanor.drive

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        findViewById<Button>(R.id.btnCalculator).setOnClickListener {
            startActivity(Intent(this, CalculatorActivity::class.java))
        }
        
        findViewById<Button>(R.id.btnNewRide).setOnClickListener {
            startActivity(Intent(this, AddRideActivity::class.java))
        }
        
        findViewById<Button>(R.id.btnNewRepair).setOnClickListener {
            startActivity(Intent(this, AddRepairActivity::class.java))
        }
        
        findViewById<Button>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        
        findViewById<Button>(R.id.btnHelp).setOnClickListener {
            startActivity(Intent(this, HelpActivity::class.java))
        }
        
        findViewById<Button>(R.id.btnAbout).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }
}
